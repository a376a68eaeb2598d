package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * The TLS ServerHelloDone message (empty body).
 */
class ServerHelloDone extends HandshakeMessage
{
    @Override
    int getType()
    {
        return 14;
    }

    @Override
    void writeBody(ByteArrayOutputStream out)
    {
    }
}
