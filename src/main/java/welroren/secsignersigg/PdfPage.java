package welroren.secsignersigg;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A page of a PDF document, with the attributes it inherits from the page tree.
 */
class PdfPage extends PdfObject {
    private PdfDictionary pageDict;

    PdfPage(final PdfDocument document, final int objectNumber, final int generationNumber, final PdfDictionary pageDict) throws ParseException {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
        this.pageDict = pageDict;
        if (getInherited("MediaBox") == null) {
            throw new ParseException("Page " + objectNumber + " has no MediaBox", 0);
        }
    }

    /** The attribute from the page or the nearest page tree node above it that has it. */
    private PdfObject getInherited(final String key) throws ParseException {
        PdfDictionary node = pageDict;
        for (int depth = 0; node != null && depth < 64; depth++) {
            final PdfObject value = node.getResolved(key);
            if (value != null) {
                return value;
            }
            final PdfObject parent = node.getResolved("Parent");
            node = (parent instanceof PdfDictionary) ? (PdfDictionary) parent : null;
        }
        return null;
    }

    /** The page dictionary. */
    PdfDictionary getPageDict() {
        return pageDict;
    }

    boolean hasAnnotations() {
        return pageDict.get("Annots") != null;
    }

    /** The annotation dictionaries of the page, resolved. */
    Iterator<PdfDictionary> getAnnotations() throws ParseException {
        final ArrayList<PdfDictionary> annotations = new ArrayList<PdfDictionary>();
        final PdfObject annots = pageDict.getResolved("Annots");
        if (annots instanceof PdfArray) {
            for (int i = 0; i < ((PdfArray) annots).size(); i++) {
                final PdfObject annotation = ((PdfArray) annots).get(i).resolve();
                if (annotation instanceof PdfDictionary) {
                    annotations.add((PdfDictionary) annotation);
                }
            }
        }
        return annotations.iterator();
    }

    /** The resources of the page, inherited if the page has none. */
    PdfDictionary getResources() throws ParseException {
        final PdfObject resources = getInherited("Resources");
        return (resources instanceof PdfDictionary) ? (PdfDictionary) resources : null;
    }

    /** The page's own Resources dictionary. */
    PdfDictionary getResourcesDict() throws ParseException {
        return (PdfDictionary) pageDict.getResolved("Resources");
    }

    /** The page's content stream (the first one if there are several). */
    PdfDictionary getContentsDict() throws ParseException {
        PdfObject contents = pageDict.getResolved("Contents");
        if (contents instanceof PdfArray) {
            contents = ((PdfArray) contents).get(0).resolve();
        }
        return (PdfDictionary) contents;
    }

    /** The media box in whole points: x and y of the lower left corner, width and height. */
    Rectangle getMediaBox() throws ParseException {
        final float[] box = ((PdfArray) getInherited("MediaBox")).toFloatArray();
        final int x = Math.round(Math.min(box[0], box[2]));
        final int y = Math.round(Math.min(box[1], box[3]));
        return new Rectangle(x, y, Math.round(Math.max(box[0], box[2])) - x, Math.round(Math.max(box[1], box[3])) - y);
    }

    int getWidth() throws ParseException {
        return getMediaBox().width;
    }

    int getHeight() throws ParseException {
        return getMediaBox().height;
    }

    /** The rotation in degrees, 0, 90, 180 or 270. */
    int getRotation() throws ParseException {
        final PdfObject rotate = getInherited("Rotate");
        return (rotate instanceof PdfNumber) ? ((((PdfNumber) rotate).intValue() % 360) + 360) % 360 : 0;
    }

    /** The decoded content streams of the page, joined with a line feed between them. */
    byte[] getContent() throws ParseException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PdfObject contents = pageDict.getResolved("Contents");
        final PdfArray streams = new PdfArray();
        if (contents instanceof PdfArray) {
            for (int i = 0; i < ((PdfArray) contents).size(); i++) {
                streams.add(((PdfArray) contents).get(i).resolve());
            }
        } else if (contents != null) {
            streams.add(contents);
        }
        for (int i = 0; i < streams.size(); i++) {
            if (streams.get(i) instanceof PdfDictionary) {
                final byte[] data = ((PdfDictionary) streams.get(i)).getStreamData();
                if (i > 0) {
                    out.write('\n');
                }
                out.write(data, 0, data.length);
            }
        }
        return out.toByteArray();
    }

    /** Lets the page dictionary go. */
    void release() {
        pageDict = null;
    }
}
