/*
 * Wraps a BigDecimal and writes it with toPlainString, so a value such as 1E+3 comes out as 1000
 * rather than in exponent notation, which PDF number syntax does not allow; the cipher argument is
 * ignored.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/**
 * A real number built in code, written in plain notation.
 */
class PdfDecimal extends PdfBaseObject {
    private final BigDecimal value;

    PdfDecimal(final BigDecimal value) {
        this.value = value;
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write(value.toPlainString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
