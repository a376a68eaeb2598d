package welroren.secsignersigg;

import java.util.HashMap;

/**
 * The font program for embedded signature text, and glyph names. No font program ships with
 * the library, so getFontData gives null and the text is drawn in Helvetica.
 */
final class EmbeddedFontData {
    private static final String[] ASCII_NAMES = ("space exclam quotedbl numbersign dollar percent ampersand quotesingle "
            + "parenleft parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight "
            + "nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z "
            + "bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u "
            + "v w x y z braceleft bar braceright asciitilde").split(" ");
    private static final HashMap<Character, String> OTHER_NAMES = new HashMap<Character, String>();

    static {
        final String chars = "\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00E1\u00E2\u00E0\u00E9\u00EA\u00E8\u00F3\u00F2\u00FB\u00DF\u00A7\u00B0\u20AC\u201C";
        final String[] names = ("Adieresis Odieresis Udieresis adieresis odieresis udieresis aacute acircumflex agrave "
                + "eacute ecircumflex egrave oacute ograve ucircumflex germandbls section degree Euro quotedblleft").split(" ");
        for (int i = 0; i < names.length; i++) {
            OTHER_NAMES.put(chars.charAt(i), names[i]);
        }
    }

    private EmbeddedFontData() {
    }

    /** The Flate-compressed font program, or null: none ships with the library. */
    static byte[] getFontData() {
        return null;
    }

    /**
     * The glyph name of the character in WinAnsiEncoding (table 2), without the slash, or null
     * if the font's character set has none.
     */
    static String getGlyphName(final char c, final int table) {
        if (c >= 32 && c <= 126) {
            return ASCII_NAMES[c - 32];
        }
        return OTHER_NAMES.get(c);
    }
}
