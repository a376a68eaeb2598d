/*
 * Writes the keyword null. The cipher is ignored, because there are no bytes to encrypt.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/**
 * The PDF null object.
 */
class PdfNull extends PdfBaseObject {
    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write("null".getBytes(StandardCharsets.ISO_8859_1));
    }
}
