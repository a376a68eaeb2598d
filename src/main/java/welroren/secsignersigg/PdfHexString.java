package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.UnaryOperator;

/**
 * A PDF string written in hex form, upper case, as HexEncoder gives it.
 */
class PdfHexString extends PdfString {
    PdfHexString(final byte[] bytes) {
        super(bytes);
    }

    String getHexString() {
        return HexEncoder.toHex(bytes);
    }

    /**
     * Encrypts the bytes in place with the document key for this object's number; without
     * encryption (null) nothing changes.
     */
    void encrypt(final PdfEncryption encryption) {
        if (encryption != null) {
            bytes = encryption.encrypt(bytes, objectNumber, generationNumber);
        }
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        writeHex(out, cipher != null ? cipher.apply(bytes) : bytes);
    }
}
