/*
 * Holds a fixed boolean and writes it as the PDF keyword true or false in ISO-8859-1 bytes; the
 * cipher argument is ignored, so a boolean is written the same in encrypted output.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/**
 * A PDF boolean.
 */
class PdfBoolean extends PdfBaseObject {
    private final boolean value;

    PdfBoolean(final boolean value) {
        this.value = value;
    }

    boolean booleanValue() {
        return value;
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write(Boolean.toString(value).getBytes(StandardCharsets.ISO_8859_1));
    }
}
