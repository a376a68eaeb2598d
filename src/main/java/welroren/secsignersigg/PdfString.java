/*
 * Holds the raw bytes of a string. It builds them from Java text and decodes them back to text
 * according to a byte order mark. It writes them as an escaped literal string, or as encrypted hex
 * when given a cipher. decrypt replaces the bytes with the cipher that PdfIndirectObject.parse
 * supplies. Equality and hashing go by byte content.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;

/**
 * A PDF string, held as its bytes and written as a literal string.
 */
class PdfString extends PdfBaseObject {
    byte[] bytes;

    /** Text in ISO-8859-1, or in UTF-16BE with byte order mark if it has other characters. */
    PdfString(final String text) {
        this.bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        // Round-trip test: characters outside ISO-8859-1 are replaced on encoding, so the decoded
        // text differs. "é" stays one byte, while "€" becomes FE FF 20 AC.
        if (!new String(bytes, StandardCharsets.ISO_8859_1).equals(text)) {
            // The prefixed U+FEFF encodes as FE FF, the mark that getString looks for.
            this.bytes = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16BE);
        }
    }

    PdfString(final byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes;
    }

    /** The text: UTF-16BE or UTF-8 after a byte order mark, else ISO-8859-1. */
    String getString() {
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** "UTF-16" stores the text as UTF-16BE with byte order mark. */
    void setEncoding(final String encoding) {
        if (encoding.startsWith("UTF-16")) {
            // Decodes through getString first, so an existing byte order mark is not doubled; any
            // other encoding leaves the bytes unchanged.
            final byte[] text = getString().getBytes(StandardCharsets.UTF_16BE);
            bytes = new byte[text.length + 2];
            bytes[0] = (byte) 0xFE;
            bytes[1] = (byte) 0xFF;
            System.arraycopy(text, 0, bytes, 2, text.length);
        }
    }

    @Override
    void decrypt(final UnaryOperator<byte[]> cipher) {
        bytes = cipher.apply(bytes);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PdfString && Arrays.equals(bytes, ((PdfString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        if (cipher != null) {
            // Encrypted bytes can be any value, so hex form avoids escaping them.
            writeHex(out, cipher.apply(bytes));
            return;
        }
        out.write('(');
        for (final byte b : bytes) {
            if (b == '(' || b == ')' || b == '\\') {
                out.write('\\');
                out.write(b);
            } else if (b == '\r') {
                out.write("\\r".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(b);
            }
        }
        out.write(')');
    }

    static void writeHex(final OutputStream out, final byte[] data) throws IOException {
        out.write('<');
        out.write(HexEncoder.toHex(data).getBytes(StandardCharsets.ISO_8859_1));
        out.write('>');
    }
}
