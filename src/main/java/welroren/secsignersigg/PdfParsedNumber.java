package welroren.secsignersigg;

/**
 * A parsed PDF number, integer or real; it keeps its written form.
 */
class PdfParsedNumber extends PdfNumber {
    PdfParsedNumber(final String text) {
        super(text);
    }

    double doubleValue() {
        return value;
    }
}
