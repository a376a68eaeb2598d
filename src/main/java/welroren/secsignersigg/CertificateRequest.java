package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The TLS CertificateRequest message: RSA or ECDSA certificates, for TLS 1.2 with the
 * signature schemes the server can check (rsa_pkcs1_sha256, ecdsa_sha256, rsa_pkcs1_sha1,
 * ecdsa_sha1), no certificate authorities. A client reads nothing from it.
 */
class CertificateRequest extends HandshakeMessage
{
    private final boolean tls12;

    CertificateRequest(boolean tls12)
    {
        this.tls12 = tls12;
    }

    CertificateRequest(ByteBuffer in, boolean tls12)
    {
        this.tls12 = tls12;
        HandshakeMessage.vector(in, HandshakeMessage.u8(in));
        if (tls12)
            HandshakeMessage.vector(in, HandshakeMessage.u16(in));
        HandshakeMessage.vector(in, HandshakeMessage.u16(in));
    }

    @Override
    int getType()
    {
        return 13;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        HandshakeMessage.putVector(out, 1, new byte[] {1, 64});
        if (tls12)
            HandshakeMessage.putVector(out, 2, new byte[] {4, 1, 4, 3, 2, 1, 2, 3});
        HandshakeMessage.put16(out, 0);
    }
}
