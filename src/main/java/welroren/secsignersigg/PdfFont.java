package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * A font resource of a PDF: its dictionary, descriptor and the facts the PDF/A check asks about.
 */
class PdfFont {
    /**
     * Glyph widths (codes 32 and up, 1/1000 em) of the embedded font program. No font program
     * ships with the library ({@link EmbeddedFontData#getFontData()} is null), so there are none.
     */
    static int[] widths = new int[0];

    private static final List<String> STANDARD_FONTS = Arrays.asList("Times-Roman", "Times-Bold", "Times-Italic",
            "Times-BoldItalic", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Courier",
            "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats");
    private static final List<String> TYPES = Arrays.asList("Type0", "Type1", "TrueType", "Type3", "CIDFontType0", "CIDFontType2", "MMType1");

    private final String resourceName;
    private PdfDictionary fontDict;
    private PdfDictionary descriptor;

    PdfFont(final PdfDocument document, final PdfDictionary fontDict, final String resourceName) throws ParseException {
        this.resourceName = resourceName;
        this.fontDict = fontDict;
        // a Type0 font's descriptor is that of its descendant font
        PdfDictionary descendant = fontDict;
        final PdfObject descendants = fontDict.getResolved("DescendantFonts");
        if (descendants instanceof PdfArray && ((PdfArray) descendants).size() > 0) {
            final PdfObject first = ((PdfArray) descendants).get(0).resolve();
            if (first instanceof PdfDictionary) {
                descendant = (PdfDictionary) first;
            }
        }
        final PdfObject fd = descendant.getResolved("FontDescriptor");
        descriptor = (fd instanceof PdfDictionary) ? (PdfDictionary) fd : null;
    }

    PdfDictionary getFontDictionary() {
        return fontDict;
    }

    /** The font descriptor, or null. */
    PdfDictionary getFontDescriptor() {
        return descriptor;
    }

    /** The BaseFont name without the slash. */
    String getFontName() {
        final PdfObject name = fontDict.get("BaseFont");
        return (name == null) ? null : name.toString();
    }

    /** One of the standard 14 fonts, used without a descriptor of its own. */
    boolean isStandardFont() {
        return descriptor == null && STANDARD_FONTS.contains(getFontName());
    }

    /** 0 Type0, 1 Type1 (and MMType1), 2 TrueType, 3 Type3, 4 CIDFontType0, 5 CIDFontType2. */
    int getFontType() {
        final PdfObject subtype = fontDict.get("Subtype");
        final int type = (subtype == null) ? -1 : TYPES.indexOf(subtype.toString());
        return (type == 6) ? 1 : type;
    }

    /** The encoding: an Encoding dictionary, or for a named encoding a dictionary with that /Name; null if none. */
    PdfDictionary getEncoding() {
        final PdfObject encoding;
        try {
            encoding = fontDict.getResolved("Encoding");
        } catch (ParseException e) {
            return null;
        }
        if (encoding instanceof PdfName) {
            final PdfDictionary named = new PdfDictionary(null);
            named.put("Name", encoding);
            return named;
        }
        return (encoding instanceof PdfDictionary) ? (PdfDictionary) encoding : null;
    }

    /** The symbolic flag (bit 3) of the descriptor's Flags. */
    boolean isSymbolic() {
        final PdfObject flags = (descriptor == null) ? null : descriptor.get("Flags");
        return flags instanceof PdfNumber && (((PdfNumber) flags).intValue() & 4) != 0;
    }

    /** The Encoding is an embedded CMap stream. */
    boolean hasEmbeddedCMap() {
        final PdfDictionary encoding = getEncoding();
        return encoding != null && encoding.isStream();
    }

    boolean hasToUnicode() {
        return fontDict.get("ToUnicode") != null;
    }

    boolean isCidFont() {
        final int type = getFontType();
        return type == 0 || type == 4 || type == 5;
    }

    boolean hasCharProcs() {
        return fontDict.get("CharProcs") != null;
    }

    /** The descriptor holds a font program (FontFile, FontFile2 or FontFile3). */
    boolean hasFontFile() {
        return descriptor != null && (descriptor.get("FontFile") != null || descriptor.get("FontFile2") != null || descriptor.get("FontFile3") != null);
    }

    /** Lets the font's dictionaries go. */
    void release() {
        fontDict = null;
        descriptor = null;
    }

    @Override
    public String toString() {
        return resourceName + " (" + getFontName() + ", object " + (fontDict == null ? 0 : fontDict.getObjectNumber()) + ")";
    }
}
