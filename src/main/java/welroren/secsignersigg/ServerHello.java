/*
 * Builds and parses the TLS ServerHello. The field constructor prepares an outgoing message that
 * writeBody encodes; the ByteBuffer constructor reads a received one. From received extensions
 * only renegotiation_info is kept and all others are skipped. Outgoing extensions are whatever
 * ClientHello.renegotiationInfo writes, followed by the caller's already encoded extension bytes.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The TLS ServerHello message, with renegotiation_info if given.
 */
class ServerHello extends HandshakeMessage
{
    private int version;
    private byte[] random;
    private byte[] sessionId;
    private int cipherSuite;
    private byte[] extensions;
    private byte[] renegotiationInfo;

    /* extensions: further encoded extensions to send, or null.
     */
    ServerHello(byte[] random28, byte[] sessionId, int cipherSuite, int minor, byte[] extensions, byte[] renegotiationInfo)
    {
        // random28 must hold 28 bytes: withTime adds the 4-byte time in front, so a longer array
        // overflows the 32-byte buffer and a shorter one leaves trailing zeros.
        this.random = withTime(random28);
        this.sessionId = (null == sessionId) ? new byte[0] : sessionId;
        this.cipherSuite = cipherSuite;
        // Only the minor version byte is kept; writeBody always writes major 3 before it, so minor
        // 3 gives 3.3 (TLS 1.2).
        this.version = minor;
        this.extensions = extensions;
        this.renegotiationInfo = renegotiationInfo;
    }

    ServerHello(ByteBuffer in)
    {
        // Skips the major version byte without checking it.
        HandshakeMessage.u8(in);
        version = HandshakeMessage.u8(in);
        random = HandshakeMessage.vector(in, 32);
        sessionId = HandshakeMessage.vector(in, HandshakeMessage.u8(in));
        cipherSuite = HandshakeMessage.u16(in);
        // Skips the compression method byte.
        HandshakeMessage.u8(in);
        // The extensions block is optional; without it, renegotiationInfo stays null.
        if (!in.hasRemaining())
            return;
        ByteBuffer exts = ByteBuffer.wrap(HandshakeMessage.vector(in, HandshakeMessage.u16(in)));
        while (exts.hasRemaining())
        {
            int type = HandshakeMessage.u16(exts);
            // Each extension body is read whole by its length, so extensions of unknown type are
            // stepped over.
            ByteBuffer e = ByteBuffer.wrap(HandshakeMessage.vector(exts, HandshakeMessage.u16(exts)));
            if (type == 0xff01)
                renegotiationInfo = HandshakeMessage.vector(e, HandshakeMessage.u8(e));
        }
    }

    /* The 32-byte hello random: gmt_unix_time followed by the 28 random bytes.
     */
    static byte[] withTime(byte[] random28)
    {
        // Seconds since the epoch, truncated to 32 bits.
        return ByteBuffer.allocate(32).putInt((int) (System.currentTimeMillis() / 1000)).put(random28).array();
    }

    @Override
    int getType()
    {
        return 2;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        out.write(3);
        out.write(version);
        out.write(random);
        HandshakeMessage.putVector(out, 1, sessionId);
        HandshakeMessage.put16(out, cipherSuite);
        // Compression method 0 (null compression).
        out.write(0);
        ByteArrayOutputStream exts = new ByteArrayOutputStream();
        ClientHello.renegotiationInfo(exts, renegotiationInfo);
        if (null != extensions)
            exts.write(extensions);
        // The extensions length is written only when at least one extension is present, which
        // matches the parser's check for remaining bytes.
        if (exts.size() > 0)
            HandshakeMessage.putVector(out, 2, exts.toByteArray());
    }

    byte[] getRandom()
    {
        return random;
    }

    byte[] getSessionId()
    {
        return sessionId;
    }

    int getCipherSuite()
    {
        return cipherSuite;
    }

    int getVersion()
    {
        return version;
    }

    byte[] getRenegotiationInfo()
    {
        return renegotiationInfo;
    }
}
