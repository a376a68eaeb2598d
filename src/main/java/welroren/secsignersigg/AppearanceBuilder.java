package welroren.secsignersigg;

import java.awt.Rectangle;
import java.io.IOException;
import java.text.ParseException;

/**
 * Builds the blank page that a signature on a new page is drawn on.
 */
final class AppearanceBuilder {
    private AppearanceBuilder() {
    }

    /**
     * A one-page document, built in memory and read back, whose page has the given media box,
     * an empty Resources dictionary and an empty content stream.
     */
    static PdfDocument build(final Rectangle mediaBox) throws ParseException, IOException {
        final PdfDocument document = new PdfDocument();
        final PdfDictionary contents = new PdfDictionary(document);
        contents.setStreamData(new byte[0], false);
        final PdfReference contentsRef = document.addObject(contents);
        final PdfReference resourcesRef = document.addObject(new PdfDictionary(document));
        final PdfDictionary pages = new PdfDictionary(document);
        final PdfReference pagesRef = document.addObject(pages);
        final PdfDictionary page = new PdfDictionary(document);
        page.put("Type", new PdfName("/Page"));
        page.put("Parent", pagesRef);
        final PdfArray box = new PdfArray();
        box.addAll(PdfNumber.toNumbers(new int[] { mediaBox.x, mediaBox.y, mediaBox.x + mediaBox.width, mediaBox.y + mediaBox.height }));
        page.put("MediaBox", box);
        page.put("Resources", resourcesRef);
        page.put("Contents", contentsRef);
        final PdfArray kids = new PdfArray();
        kids.add(document.addObject(page));
        pages.put("Type", new PdfName("/Pages"));
        pages.put("Kids", kids);
        pages.put("Count", new PdfNumber(1));
        final PdfDictionary catalog = new PdfDictionary(document);
        catalog.put("Type", new PdfName("/Catalog"));
        catalog.put("Pages", pagesRef);
        final PdfDictionary trailer = new PdfDictionary(document);
        trailer.put("Root", document.addObject(catalog));
        document.addTrailer(trailer);
        return new PdfDocument(document.saveToBytes());
    }
}
