package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/**
 * A PDF name. It is made from its written form with the slash ("/Font"); getName and toString
 * give it without the slash, and it equals both another name and that plain text.
 */
class PdfName extends PdfBaseObject {
    private final String name;

    PdfName(final String name) {
        this.name = name.startsWith("/") ? name.substring(1) : name;
    }

    /** The name without the slash. */
    String getName() {
        return name;
    }

    boolean startsWith(final String prefix) {
        return name.startsWith(prefix);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof PdfName) {
            return name.equals(((PdfName) o).name);
        }
        return o instanceof String && name.equals(o);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write('/');
        for (final byte b : name.getBytes(StandardCharsets.ISO_8859_1)) {
            final int c = b & 0xFF;
            if (c < 0x21 || c > 0x7E || c == '#' || PdfWhitespace.isDelimiter(c)) {
                out.write(String.format("#%02X", c).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(c);
            }
        }
    }
}
