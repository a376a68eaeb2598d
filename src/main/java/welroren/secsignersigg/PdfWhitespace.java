package welroren.secsignersigg;

/**
 * The white-space and delimiter characters of PDF syntax.
 */
final class PdfWhitespace {
    private PdfWhitespace() {
    }

    /** NUL, TAB, LF, FF, CR and SPACE. */
    static boolean isWhitespace(final byte b) {
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }

    /** ( ) < > [ ] { } / % */
    static boolean isDelimiter(final int b) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}' || b == '/' || b == '%';
    }
}
