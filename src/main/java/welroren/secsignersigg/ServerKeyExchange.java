/*
 * Builds and parses the ECDHE ServerKeyExchange. As sender: construct it from the ephemeral point,
 * get the bytes to sign from hashForSignature with both hello randoms, sign them, and pass the
 * signature to write(out, signature). As receiver: the ByteBuffer constructor reads the curve,
 * point, TLS 1.2 algorithm bytes and signature, which the getters expose for checking. params()
 * encodes the signed part for both writing and hashing, so the hashed bytes are exactly those
 * sent.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

/**
 * The TLS ServerKeyExchange message of the ECDHE suites: the server's ephemeral point on a
 * named curve (only 23 = secp256r1), signed with the server's RSA key.
 */
class ServerKeyExchange extends HandshakeMessage
{
    private final EcKeyParams ecParams;
    private final int namedCurve;
    private final boolean tls12;
    private final int hashAlg;
    private final int sigAlg;
    /**
     * Null until write(out, signature) sets it or a received message is parsed.
     */
    private byte[] signature;

    ServerKeyExchange(EcKeyParams ecParams, int namedCurve, boolean tls12, int hashAlg, int sigAlg)
    {
        this.ecParams = ecParams;
        this.namedCurve = namedCurve;
        this.tls12 = tls12;
        this.hashAlg = hashAlg;
        this.sigAlg = sigAlg;
    }

    ServerKeyExchange(ByteBuffer in, boolean tls12)
    {
        this.tls12 = tls12;
        // curve_type 3 (named_curve) is the only form accepted.
        if (HandshakeMessage.u8(in) != 3)
            throw new IllegalArgumentException("not a named curve");
        namedCurve = HandshakeMessage.u16(in);
        if (namedCurve != 23)
            throw new IllegalArgumentException("curve " + namedCurve + " not supported");
        ecParams = decodePoint(new Secp256r1(), HandshakeMessage.vector(in, HandshakeMessage.u8(in)));
        // The hash and signature algorithm bytes exist only in TLS 1.2; otherwise both stay 0.
        hashAlg = tls12 ? HandshakeMessage.u8(in) : 0;
        sigAlg = tls12 ? HandshakeMessage.u8(in) : 0;
        signature = HandshakeMessage.vector(in, HandshakeMessage.u16(in));
    }

    /* 04 || X || Y with coordinates of the field's length.
     */
    static byte[] encodePoint(EcKeyParams p)
    {
        // Coordinate length in bytes, rounded up: a 256-bit field gives 32, so the point is 65
        // bytes; a 521-bit field gives 66.
        int n = (p.getFieldSize() + 7) / 8;
        return ByteBuffer.allocate(1 + 2 * n).put((byte) 4).put(BigIntegers.asUnsignedByteArray(n, p.getX()))
            .put(BigIntegers.asUnsignedByteArray(n, p.getY())).array();
    }

    static EcKeyParams decodePoint(CurveParams curve, byte[] point)
    {
        // A 65-byte point gives n = 32, with X in bytes 1 to 32 and Y in 33 to 64; an even length
        // fails the 1 + 2n check, and under 3 bytes leaves no coordinates.
        int n = (point.length - 1) / 2;
        if (point.length < 3 || point[0] != 4 || point.length != 1 + 2 * n)
            throw new IllegalArgumentException("EC point not uncompressed");
        return new EcKeyParams(curve, new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + n)),
            new BigInteger(1, Arrays.copyOfRange(point, 1 + n, point.length)));
    }

    private byte[] params() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        HandshakeMessage.put16(out, namedCurve);
        HandshakeMessage.putVector(out, 1, encodePoint(ecParams));
        return out.toByteArray();
    }

    @Override
    int getType()
    {
        return 12;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        out.write(params());
        // In TLS 1.2 the two algorithm bytes go between the params and the signature vector.
        if (tls12)
        {
            out.write(hashAlg);
            out.write(sigAlg);
        }
        HandshakeMessage.putVector(out, 2, signature);
    }

    void write(OutputStream out, byte[] signature) throws IOException
    {
        // The signature is stored first so that writeBody, reached through write(out), includes
        // it.
        this.signature = signature;
        write(out);
    }

    /* The bytes the server signs with PKCS#1 type 1: for TLS 1.2 the DigestInfo of
     * SHA-256(client random || server random || params), before MD5 || SHA-1 of the same.
     */
    byte[] hashForSignature(byte[] clientRandom, byte[] serverRandom) throws TlsException
    {
        try
        {
            byte[] params = params();
            if (tls12)
                return Pkcs1Padding.encodeDigestInfo(hash("SHA-256", clientRandom, serverRandom, params));
            byte[] md5 = hash("MD5", clientRandom, serverRandom, params);
            byte[] sha1 = hash("SHA-1", clientRandom, serverRandom, params);
            // 16 bytes of MD5 followed by 20 of SHA-1 fill the 36 bytes.
            return ByteBuffer.allocate(36).put(md5).put(sha1).array();
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            throw new TlsException("TLS ServerKeyExchange hash failed: " + e);
        }
    }

    private static byte[] hash(String alg, byte[]... parts) throws NoSuchAlgorithmException
    {
        // A fresh digest for every call, so nothing carries over between hashes.
        MessageDigest md = MessageDigest.getInstance(alg);
        for (byte[] p : parts)
            md.update(p);
        return md.digest();
    }

    byte[] getSignature()
    {
        return signature;
    }

    int getSigAlg()
    {
        return sigAlg;
    }

    int getHashAlg()
    {
        return hashAlg;
    }

    EcKeyParams getEcParams()
    {
        return ecParams;
    }
}
