/*
 * Tokenizes PDF syntax over a ByteBuffer that it shares with its caller. Its only state is the
 * buffer position. The caller skips white space, peeks at the next byte and picks the matching
 * reader. Each reader consumes its whole token and leaves the position on the following byte. A
 * negative peek or read marks the end of the buffer.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

/**
 * Reads the tokens of PDF syntax from a byte window: white space and comments, keywords and
 * numbers, names, literal and hex strings.
 */
final class PdfLexer {
    private final ByteBuffer buffer;

    PdfLexer(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** Skips white space and comments. */
    void skipWhitespace() {
        // A comment is consumed up to, but not including, its end-of-line byte; the next pass of
        // the outer loop skips that byte as white space.
        int c;
        while ((c = buffer.peek()) >= 0) {
            if (c == '%') {
                while ((c = buffer.peek()) >= 0 && c != '\r' && c != '\n') {
                    buffer.read();
                }
            } else if (PdfWhitespace.isWhitespace((byte) c)) {
                buffer.read();
            } else {
                return;
            }
        }
    }

    /** Reads a run of regular characters (a keyword or a number); empty at a delimiter. */
    String readToken() {
        final StringBuilder sb = new StringBuilder();
        int c;
        // At "12 0 obj" this gives "12"; at "<<" or at the end of the buffer it gives "".
        while ((c = buffer.peek()) >= 0 && !PdfWhitespace.isWhitespace((byte) c) && !PdfWhitespace.isDelimiter(c)) {
            sb.append((char) buffer.read());
        }
        return sb.toString();
    }

    /** Reads a name after its slash, with #xx escapes decoded. */
    String readName() {
        // Drops the leading slash without checking it.
        buffer.read();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = buffer.peek()) >= 0 && !PdfWhitespace.isWhitespace((byte) c) && !PdfWhitespace.isDelimiter(c)) {
            buffer.read();
            // '#' is an escape only when both following bytes are hex digits. "/A#20B" gives "A
            // B", while "/A#2" keeps '#' and '2' as they are. peek() and peek(1) look at the two
            // bytes after '#'.
            if (c == '#' && hexValue(buffer.peek()) >= 0 && hexValue(buffer.peek(1)) >= 0) {
                c = hexValue(buffer.read()) << 4 | hexValue(buffer.read());
            }
            out.write(c);
        }
        // ISO-8859-1 maps each byte to one char, so the decoded bytes survive unchanged.
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Reads a literal string from its opening parenthesis, with escapes decoded. */
    byte[] readLiteralString() throws ParseException {
        buffer.read();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // depth counts unescaped parentheses, so balanced nesting stays in the text: "(a(b)c)"
        // gives "a(b)c", because the inner ')' falls through to the write.
        int depth = 1;
        while (true) {
            int c = buffer.read();
            if (c < 0) {
                throw new ParseException("Unterminated string in PDF", buffer.getPosition());
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return out.toByteArray();
            } else if (c == '\r') {
                // any end of line in a string is a line feed
                if (buffer.peek() == '\n') {
                    buffer.read();
                }
                // A CR or CR LF inside the string is stored as a single LF.
                c = '\n';
            } else if (c == '\\') {
                c = buffer.read();
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    // A backslash before an end of line continues the line, so nothing is written
                    // for it.
                    case '\r':
                        if (buffer.peek() == '\n') {
                            buffer.read();
                        }
                        continue;
                    case '\n':
                        continue;
                    // An unknown escape keeps the character: "\q" gives 'q'. Up to three octal
                    // digits are read, so "\101" is 65 and "\0053" is 5 followed by '3'. The
                    // result is masked to a byte: "\777" gives 511 & 0xFF = 255.
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int i = 0; i < 2 && buffer.peek() >= '0' && buffer.peek() <= '7'; i++) {
                                v = v * 8 + buffer.read() - '0';
                            }
                            c = v & 0xFF;
                        } else if (c < 0) {
                            throw new ParseException("Unterminated string in PDF", buffer.getPosition());
                        }
                }
            }
            out.write(c);
        }
    }

    /** Reads a hex string from its opening angle bracket; an odd last digit counts as followed by 0. */
    byte[] readHexString() throws ParseException {
        buffer.read();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // high holds the first digit of a pending pair, or -1 if there is none.
        int high = -1;
        while (true) {
            final int c = buffer.read();
            if (c == '>') {
                // A lone last digit gets a low nibble of 0: "<ABC>" gives bytes AB and C0.
                if (high >= 0) {
                    out.write(high << 4);
                }
                return out.toByteArray();
            }
            if (c < 0) {
                throw new ParseException("Unterminated hex string in PDF", buffer.getPosition());
            }
            final int v = hexValue(c);
            if (v < 0) {
                // White space between digits is ignored; any other byte that is not a hex digit is
                // an error.
                if (PdfWhitespace.isWhitespace((byte) c)) {
                    continue;
                }
                throw new ParseException("Invalid character in PDF hex string: " + (char) c, buffer.getPosition());
            }
            if (high < 0) {
                high = v;
            } else {
                out.write(high << 4 | v);
                high = -1;
            }
        }
    }

    /**
     * Any non-hex input gives -1, including the negative end-of-buffer value that readName passes
     * in.
     */
    static int hexValue(final int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
