package welroren.secsignersigg;

import java.io.IOException;

/**
 * A TLS handshake or record failure. It is an IOException so that it passes through the
 * streams of a TlsSocket.
 */
class TlsException extends IOException
{
    TlsException(String message)
    {
        super(message);
    }
}
