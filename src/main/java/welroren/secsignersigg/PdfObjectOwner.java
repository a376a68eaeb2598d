package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The document that the objects of a PDF belong to: references are resolved through it.
 */
interface PdfObjectOwner {
    /** The object with this number, parsed and cached. */
    PdfBaseObject getObject(int objectNumber) throws ParseException;

    /** True if the document is encrypted. */
    boolean isEncrypted();
}
