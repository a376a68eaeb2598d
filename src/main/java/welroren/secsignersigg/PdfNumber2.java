package welroren.secsignersigg;

/**
 * A parsed PDF number, integer or real; it keeps its written form.
 */
class PdfNumber2 extends PdfNumber {
    PdfNumber2(final String text) {
        super(text);
    }

    double doubleValue() {
        return value;
    }
}
