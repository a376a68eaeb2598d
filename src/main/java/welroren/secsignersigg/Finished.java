/*
 * Holds a Finished message's verify data; the inherited write() frames it with its type and
 * length, and parse() builds one from the whole received body.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The TLS Finished message: 12 bytes of verify data.
 */
class Finished extends HandshakeMessage
{
    private final byte[] verifyData;

    Finished(byte[] verifyData)
    {
        this.verifyData = verifyData;
    }

    @Override
    int getType()
    {
        return 20;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        // There is no length prefix: the body is the raw verify data alone.
        out.write(verifyData);
    }

    byte[] getVerifyData()
    {
        return verifyData;
    }
}
