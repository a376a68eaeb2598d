package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.UnaryOperator;

/**
 * A PDF integer. The parser gives its numbers as {@link PdfParsedNumber}, which may also be real.
 */
class PdfNumber extends PdfBaseObject {
    /** The number as written. */
    final String text;
    final double value;

    PdfNumber(final int value) {
        this(Integer.toString(value));
    }

    PdfNumber(final BigInteger value) {
        this(value.toString());
    }

    PdfNumber(final String text) {
        this.text = text;
        this.value = Double.parseDouble(text);
    }

    /** The value, cut to an int. */
    int intValue() {
        return (int) value;
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Parses the ASCII digits buf[offset..offset+length) as a decimal int. */
    static int parse(final byte[] buf, final int offset, final int length) {
        return Integer.parseInt(new String(buf, offset, length, StandardCharsets.ISO_8859_1).trim());
    }

    static Collection<PdfNumber> toNumbers(final int[] values) {
        final ArrayList<PdfNumber> numbers = new ArrayList<PdfNumber>(values.length);
        for (final int v : values) {
            numbers.add(new PdfNumber(v));
        }
        return numbers;
    }
}
