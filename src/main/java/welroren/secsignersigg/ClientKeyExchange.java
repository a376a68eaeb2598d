/*
 * Carries the client's key exchange share. For ECDHE it is an encoded EC point with a one-byte
 * length. For RSA it is a pre-master secret encrypted under the server certificate's key, with a
 * two-byte length. The sending constructors fill one form and writeBody emits whichever is set,
 * while the parsing constructor reads the form chosen by whether a curve is given.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * The TLS ClientKeyExchange message: the client's ephemeral EC point (ECDHE), or the
 * pre-master secret encrypted with the server's RSA key.
 */
class ClientKeyExchange extends HandshakeMessage
{
    private EcKeyParams peerKey;
    private byte[] preMasterSecret;
    private byte[] encryptedPreMasterSecret;

    ClientKeyExchange(EcKeyParams ownKey)
    {
        this.peerKey = ownKey;
    }

    /* RSA: pre-master secret = 3, minor, secret46; encrypted with the key of serverCert.
     */
    ClientKeyExchange(byte[] secret46, SecPKICertificate serverCert, int minor) throws TlsException
    {
        // secret46 must be exactly 46 bytes: a longer array overflows the 48-byte buffer before
        // the try, and a shorter one leaves zero bytes at the end.
        preMasterSecret = ByteBuffer.allocate(48).put((byte) 3).put((byte) minor).put(secret46).array();
        try
        {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Modulus and exponent are read as unsigned big-endian numbers.
            c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, serverCert.getRsaModulus()), new BigInteger(1, serverCert.getRsaExponent()))));
            encryptedPreMasterSecret = c.doFinal(preMasterSecret);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new TlsException("TLS RSA key exchange failed: " + e);
        }
    }

    /* curve: the curve of the server's own ECDHE key, or null for RSA.
     */
    ClientKeyExchange(ByteBuffer in, CurveParams curve)
    {
        if (null != curve)
            peerKey = ServerKeyExchange.decodePoint(curve, HandshakeMessage.vector(in, HandshakeMessage.u8(in)));
        else
            encryptedPreMasterSecret = HandshakeMessage.vector(in, HandshakeMessage.u16(in));
    }

    @Override
    int getType()
    {
        return 16;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        // The RSA form wins whenever an encrypted secret is set; otherwise peerKey is encoded as a
        // point.
        if (null != encryptedPreMasterSecret)
            HandshakeMessage.putVector(out, 2, encryptedPreMasterSecret);
        else
            HandshakeMessage.putVector(out, 1, ServerKeyExchange.encodePoint(peerKey));
    }

    /**
     * Set only by the RSA sending constructor; null otherwise.
     */
    byte[] getPreMasterSecret()
    {
        return preMasterSecret;
    }

    EcKeyParams getPeerKey()
    {
        return peerKey;
    }

    byte[] getEncryptedPreMasterSecret()
    {
        return encryptedPreMasterSecret;
    }
}
