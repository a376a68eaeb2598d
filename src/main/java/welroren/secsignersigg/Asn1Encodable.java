package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that has a DER (or, as received, BER) encoding.
 */
interface Asn1Encodable
{
    /**
     * Returns the encoding of the object.
     *
     * @return The encoded object.
     * @throws IOException if the encoding is not available.
     */
    byte[] getEncoded() throws IOException;

    /**
     * Writes the encoding of the object to a stream.
     *
     * @param output The output stream.
     * @throws IOException if the data couldn't be written to the stream.
     */
    void writeTo(OutputStream output) throws IOException;
}
