/*
 * Holds a CertificateVerify handshake message, either built from a signature to send or parsed
 * from received bytes, and writes it in the same layout. In TLS 1.2 a hash byte and a
 * signature-algorithm byte come before the length-prefixed signature; earlier versions send the
 * signature alone.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The TLS CertificateVerify message: the client's signature over the handshake so far, for
 * TLS 1.2 with its hash and signature algorithm.
 */
class CertificateVerify extends HandshakeMessage
{
    private final byte[] signature;
    private final boolean tls12;
    private final int hashAlg;
    private final int sigAlg;

    CertificateVerify(byte[] signature, boolean tls12, int hashAlg, int sigAlg)
    {
        this.signature = signature;
        this.tls12 = tls12;
        this.hashAlg = hashAlg;
        this.sigAlg = sigAlg;
    }

    CertificateVerify(ByteBuffer in, boolean tls12)
    {
        this.tls12 = tls12;
        // Before TLS 1.2 nothing is read for the algorithms and both read as 0.
        hashAlg = tls12 ? HandshakeMessage.u8(in) : 0;
        sigAlg = tls12 ? HandshakeMessage.u8(in) : 0;
        signature = HandshakeMessage.vector(in, HandshakeMessage.u16(in));
    }

    @Override
    int getType()
    {
        return 15;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        if (tls12)
        {
            out.write(hashAlg);
            out.write(sigAlg);
        }
        // A two-byte length prefix comes before the signature.
        HandshakeMessage.putVector(out, 2, signature);
    }

    int getHashAlg()
    {
        return hashAlg;
    }

    int getSigAlg()
    {
        return sigAlg;
    }

    byte[] getSignature()
    {
        return signature;
    }
}
