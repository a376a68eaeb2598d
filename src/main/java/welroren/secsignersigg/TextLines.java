package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Lines of signature text in Helvetica: word wrapping by the font's widths, and hex text in
 * WinAnsiEncoding for the Tj operator.
 */
final class TextLines {
    /** Helvetica widths (1/1000 em) of the codes 32 to 126; other characters count 556. */
    private static final int[] WIDTHS = {
        278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
        556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
        1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
        667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
        333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
        556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584 };
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private TextLines() {
    }

    private static double width(final String text, final int fontSize) {
        double width = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            width += (c >= 32 && c <= 126) ? WIDTHS[c - 32] : 556;
        }
        return width * fontSize / 1000;
    }

    /**
     * Appends text to out as lines no wider than maxWidth at fontSize, breaking at spaces, and
     * inside a word only where the word alone is too wide. Null text adds nothing.
     */
    static void addWrappedLines(final String text, final int maxWidth, final int fontSize, final Vector<String> out) {
        if (text == null) {
            return;
        }
        String line = "";
        for (String word : text.split(" ")) {
            final String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined, fontSize) <= maxWidth) {
                line = joined;
                continue;
            }
            if (!line.isEmpty()) {
                out.add(line);
            }
            while (word.length() > 1 && width(word, fontSize) > maxWidth) {
                int cut = word.length() - 1;
                while (cut > 1 && width(word.substring(0, cut), fontSize) > maxWidth) {
                    cut--;
                }
                out.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        out.add(line);
    }

    /** The text in WinAnsiEncoding as hex digits. */
    static String toHex(final String text) {
        return HexEncoder.toHex(text.getBytes(WIN_ANSI));
    }
}
