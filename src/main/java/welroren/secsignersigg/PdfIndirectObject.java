/*
 * Wraps one PDF object together with its object and generation number, and reads and writes it in
 * the "n g obj ... endobj" framing. parse reads the header with a PdfLexer and hands the body to
 * PdfBaseObject.parse. When "stream" follows a dictionary, readStream copies the raw stream bytes
 * into it. Unless the object is the encryption dictionary or an XRef stream, parse then decrypts
 * it with the current PdfEncryption. write does the reverse: it builds an encrypting cipher for
 * the same numbers and passes it down through PdfDictionary.writeValue.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.function.UnaryOperator;

/**
 * An indirect object "n g obj ... endobj", including stream data.
 */
class PdfIndirectObject {
    /**
     * Kept as ISO-8859-1 bytes so it can be matched byte for byte against the raw buffer.
     */
    private static final byte[] ENDSTREAM = "endstream".getBytes(StandardCharsets.ISO_8859_1);
    private final PdfBaseObject object;
    private final int objectNumber;
    private final int generationNumber;

    /** The object becomes indirect object n g. */
    PdfIndirectObject(final PdfBaseObject object, final int objectNumber, final int generationNumber) {
        this.object = object;
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
        // A null object marks a free entry, so there is nothing to stamp the numbers on.
        if (object != null) {
            object.setReference(objectNumber, generationNumber);
        }
    }

    /** The indirect object under the number the object already has (null: a free entry). */
    PdfIndirectObject(final PdfBaseObject object) {
        // With a null object the entry becomes "0 0".
        this(object, object == null ? 0 : object.getObjectNumber(), object == null ? 0 : object.getGenerationNumber());
    }

    PdfBaseObject getObject() {
        return object;
    }

    int getObjectNumber() {
        return objectNumber;
    }

    int getGenerationNumber() {
        return generationNumber;
    }

    /**
     * Parses "n g obj ... endobj" at the buffer's position. With decrypt, strings and stream data
     * are decrypted with the key of the document's {@link PdfEncryption}.
     */
    static PdfIndirectObject parse(final ByteBuffer buffer, final PdfDocument document, final boolean decrypt) throws ParseException {
        final PdfLexer lexer = new PdfLexer(buffer);
        // The offset is taken before white space is skipped, so error messages point at where
        // parsing began.
        final int start = buffer.getPosition();
        lexer.skipWhitespace();
        final String number = lexer.readToken();
        lexer.skipWhitespace();
        final String generation = lexer.readToken();
        lexer.skipWhitespace();
        // readToken gives an empty string at a delimiter, so a header whose third token is, say,
        // "<<" fails here.
        if (!lexer.readToken().equals("obj")) {
            throw new ParseException("No PDF object header \"n g obj\" at offset " + start, start);
        }
        final int objectNumber;
        final int generationNumber;
        // The numbers are parsed only after "obj" is confirmed; a header such as "a 0 obj" ends in
        // a ParseException.
        try {
            objectNumber = Integer.parseInt(number);
            generationNumber = Integer.parseInt(generation);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad PDF object header at offset " + start + ": " + number + " " + generation, start);
        }
        final PdfBaseObject object = PdfBaseObject.parse(lexer, buffer, document, false, false, decrypt);
        lexer.skipWhitespace();
        String keyword = lexer.readToken();
        // Stream data is read only after a dictionary; after any other object "stream" stays the
        // keyword and fails the endobj check below.
        if (keyword.equals("stream") && object instanceof PdfDictionary) {
            readStream(buffer, (PdfDictionary) object, document);
            lexer.skipWhitespace();
            keyword = lexer.readToken();
        }
        if (!keyword.equals("endobj")) {
            throw new ParseException("PDF object " + objectNumber + " " + generationNumber + " does not end with endobj", buffer.getPosition());
        }
        final PdfEncryption encryption = PdfEncryption.current();
        // The encryption dictionary and cross-reference streams are skipped; the PDF standard does
        // not encrypt their strings or data.
        if (decrypt && encryption != null && objectNumber != encryption.getDictionary().getObjectNumber()
                && !(object instanceof PdfDictionary && ((PdfDictionary) object).isType("XRef"))) {
            // The cipher closes over this object's numbers because the key is derived per object.
            object.decrypt(data -> encryption.decrypt(data, objectNumber, generationNumber));
        }
        return new PdfIndirectObject(object, objectNumber, generationNumber);
    }

    /** Reads the data after "stream": /Length bytes if "endstream" follows them, else up to "endstream". */
    private static void readStream(final ByteBuffer buffer, final PdfDictionary dict, final PdfDocument document) throws ParseException {
        // Consumes the end of line after "stream": CR LF, a lone LF or a lone CR.
        if (buffer.peek() == '\r') {
            buffer.read();
        }
        if (buffer.peek() == '\n') {
            buffer.read();
        }
        final byte[] data = buffer.getData();
        final int start = buffer.getPosition();
        int length = -1;
        try {
            // /Length may be an indirect reference, so it is resolved; if that fails, it is only
            // logged and the scan for endstream takes over.
            final PdfObject value = dict.getResolved("Length");
            if (value instanceof PdfNumber) {
                length = ((PdfNumber) value).intValue();
            }
        } catch (ParseException e) {
            Log.debug("stream /Length not readable: " + e.getMessage());
        }
        int end = -1;
        // /Length is trusted only if it fits in the buffer and "endstream" follows after optional
        // white space. For example, with start 100 and Length 50, a line feed at 150 and
        // "endstream" at 151 give end 150.
        if (length >= 0 && start + length <= buffer.getEnd()) {
            int p = start + length;
            while (p < buffer.getEnd() && PdfWhitespace.isWhitespace(data[p])) {
                p++;
            }
            if (ByteArrayUtil.matchesAt(data, p, ENDSTREAM)) {
                end = start + length;
            }
        }
        if (end < 0) {
            // Fallback: the data ends at the first "endstream" after start, minus one LF, CR or CR
            // LF just before it.
            final int keyword = ByteArrayUtil.indexOf(ENDSTREAM, data, start, buffer.getEnd());
            if (keyword < 0) {
                throw new ParseException("PDF stream without endstream at offset " + start, start);
            }
            end = keyword;
            if (end > start && data[end - 1] == '\n') {
                end--;
            }
            if (end > start && data[end - 1] == '\r') {
                end--;
            }
        }
        final byte[] streamData = new byte[end - start];
        System.arraycopy(data, start, streamData, 0, streamData.length);
        dict.setStreamData(streamData, false);
        if (length >= 0 && length != streamData.length) {
            dict.put("Length", new PdfNumber(length));
        }
        // In both paths "endstream" lies at or after end, so this scan stops on it.
        int p = end;
        while (!ByteArrayUtil.matchesAt(data, p, ENDSTREAM)) {
            p++;
        }
        // Leaves the position just past the keyword, so the caller's next token is "endobj".
        buffer.setPosition(p + ENDSTREAM.length);
    }

    /**
     * Writes "n g obj ... endobj"; with encrypt, strings and stream data are encrypted with the
     * document key.
     */
    void write(final OutputStream out, final boolean encrypt) throws IOException {
        final PdfEncryption encryption = PdfEncryption.current();
        // null when not encrypting; the objects are then written as plain text.
        final UnaryOperator<byte[]> cipher = (encrypt && encryption != null)
                ? data -> encryption.encrypt(data, objectNumber, generationNumber) : null;
        out.write((objectNumber + " " + generationNumber + " obj\n").getBytes(StandardCharsets.ISO_8859_1));
        PdfDictionary.writeValue(out, object, cipher);
        out.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
    }
}
