package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.function.UnaryOperator;

/**
 * An indirect reference "n g R". Its object and generation number are those of the target.
 * References are equal when they point at the same object number.
 */
class PdfReference extends PdfBaseObject {
    private final PdfObjectOwner owner;
    private final PdfIndirectObject target;

    PdfReference(final int objectNumber) {
        this(null, objectNumber, 0);
    }

    PdfReference(final int objectNumber, final int generationNumber) {
        this(null, objectNumber, generationNumber);
    }

    /** A reference to an object held in memory. */
    PdfReference(final PdfIndirectObject target) {
        this.owner = null;
        this.target = target;
        this.objectNumber = target.getObjectNumber();
        this.generationNumber = target.getGenerationNumber();
    }

    /** A reference resolved through the given document. */
    PdfReference(final PdfObjectOwner owner, final int objectNumber, final int generationNumber) {
        this.owner = owner;
        this.target = null;
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    /** The target object, read through document (or the object held in memory). */
    PdfObject resolve(final PdfObjectOwner document) throws ParseException {
        if (target != null) {
            return target.getObject();
        }
        if (document == null) {
            throw new ParseException("PDF reference " + objectNumber + " " + generationNumber + " R has no document", 0);
        }
        return document.getObject(objectNumber);
    }

    @Override
    PdfObject resolve() throws ParseException {
        return resolve(owner);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PdfReference && ((PdfReference) o).objectNumber == objectNumber;
    }

    @Override
    public int hashCode() {
        return objectNumber;
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write((objectNumber + " " + generationNumber + " R").getBytes(StandardCharsets.ISO_8859_1));
    }
}
