package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Anything that stands in a PDF object graph: a direct object or a page. The object and
 * generation number are those of the indirect object this one is (0 for direct objects).
 */
abstract class PdfObject {
    int objectNumber;
    int generationNumber;

    int getObjectNumber() {
        return objectNumber;
    }

    int getGenerationNumber() {
        return generationNumber;
    }

    /**
     * Follows a reference to its target; any other object is its own target.
     */
    PdfObject resolve() throws ParseException {
        return this;
    }
}
