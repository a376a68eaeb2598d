package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.function.UnaryOperator;

/**
 * A PDF object that can be parsed and written: dictionary, array, name, number, string,
 * boolean, null or reference.
 */
abstract class PdfBaseObject extends PdfObject {

    /**
     * Makes this (so far direct) object the indirect object with the given number.
     */
    void setReference(final int objectNumber, final int generationNumber) {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    /** Writes the object in PDF syntax. */
    void write(final OutputStream out) throws IOException {
        write(out, null);
    }

    /**
     * Writes the object in PDF syntax; strings and stream data go through cipher if it is not null.
     */
    abstract void write(OutputStream out, UnaryOperator<byte[]> cipher) throws IOException;

    /** Replaces the bytes of every string and stream inside by the cipher's result. */
    void decrypt(final UnaryOperator<byte[]> cipher) {
    }

    /**
     * The object as PDF text.
     */
    @Override
    public String toString() {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Parses one direct object at the buffer's position, leaving the position after it. Strings
     * are decrypted by {@link PdfIndirectObject#parse}, which knows the object number; the flags
     * are kept for the callers' signature.
     */
    static PdfBaseObject parse(final PdfLexer lexer, final ByteBuffer buffer, final PdfDocument document,
            final boolean inStream, final boolean strict, final boolean decrypt) throws ParseException {
        lexer.skipWhitespace();
        final int c = buffer.peek();
        switch (c) {
            case -1:
                throw new ParseException("Unexpected end of PDF data", buffer.getPosition());
            case '/':
                return new PdfName("/" + lexer.readName());
            case '(':
                return new PdfString(lexer.readLiteralString());
            case '[': {
                buffer.read();
                final PdfArray array = new PdfArray();
                while (true) {
                    lexer.skipWhitespace();
                    if (buffer.peek() == ']') {
                        buffer.read();
                        return array;
                    }
                    array.add(parse(lexer, buffer, document, inStream, strict, decrypt));
                }
            }
            case '<': {
                if (buffer.peek(1) != '<') {
                    return new PdfHexString(lexer.readHexString());
                }
                buffer.read();
                buffer.read();
                final PdfDictionary dict = new PdfDictionary(document);
                while (true) {
                    lexer.skipWhitespace();
                    if (buffer.peek() == '>' && buffer.peek(1) == '>') {
                        buffer.read();
                        buffer.read();
                        return dict;
                    }
                    final PdfBaseObject key = parse(lexer, buffer, document, inStream, strict, decrypt);
                    if (!(key instanceof PdfName)) {
                        throw new ParseException("PDF dictionary key is no name: " + key, buffer.getPosition());
                    }
                    dict.put(((PdfName) key).getName(), parse(lexer, buffer, document, inStream, strict, decrypt));
                }
            }
            default:
                break;
        }
        final int start = buffer.getPosition();
        final String token = lexer.readToken();
        if (token.equals("true") || token.equals("false")) {
            return new PdfBoolean(token.equals("true"));
        }
        if (token.equals("null")) {
            return new PdfNull();
        }
        if (!isNumber(token)) {
            throw new ParseException("Unexpected PDF token '" + (token.isEmpty() ? String.valueOf((char) c) : token) + "'", start);
        }
        if (token.indexOf('.') < 0 && token.charAt(0) != '+' && token.charAt(0) != '-') {
            // "n g R" is a reference
            final int afterNumber = buffer.getPosition();
            lexer.skipWhitespace();
            final String generation = lexer.readToken();
            if (!generation.isEmpty() && isNumber(generation) && generation.indexOf('.') < 0) {
                lexer.skipWhitespace();
                if (lexer.readToken().equals("R")) {
                    return new PdfReference(document, Integer.parseInt(token), Integer.parseInt(generation));
                }
            }
            buffer.setPosition(afterNumber);
        }
        return new PdfParsedNumber(token);
    }

    private static boolean isNumber(final String token) {
        boolean digit = false;
        for (int i = 0; i < token.length(); i++) {
            final char ch = token.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digit = true;
            } else if (!(ch == '.' || (i == 0 && (ch == '+' || ch == '-')))) {
                return false;
            }
        }
        return digit;
    }
}
