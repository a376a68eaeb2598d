/*
 * Builds a ClientHello from a connection's choices and serialises it, or parses a received one and
 * keeps only the version, random, session id, offered suites, host name, renegotiation info and
 * two support flags. The building constructor fills the fields that writeBody needs. The parsing
 * one also sets secp256r1 and rsaSha256 by scanning the extensions. Both paths follow one wire
 * order: version, 32-byte random, session id, suite list, compression methods, then an extensions
 * block.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The TLS ClientHello message with the extensions server_name, supported_groups (secp256r1),
 * ec_point_formats, signature_algorithms (rsa_pkcs1_sha256) and renegotiation_info.
 */
class ClientHello extends HandshakeMessage
{
    private int version;
    private byte[] random;
    private byte[] sessionId;
    private int[] cipherSuites;
    private String hostName;
    private byte[] renegotiationInfo;
    /**
     * Set only by the parsing constructor; a hello built for sending leaves both false.
     */
    private boolean secp256r1;
    private boolean rsaSha256;

    /* random28: the random bytes after the 4-byte time; localAddress is the interface the
     * connection leaves from and is not sent.
     */
    ClientHello(int minor, byte[] random28, byte[] sessionId, int[] suites, String hostName, InetAddress localAddress, byte[] renegotiationInfo)
    {
        // Only the minor is kept; writeBody always writes major 3 before it.
        this.version = minor;
        this.random = ServerHello.withTime(random28);
        this.sessionId = sessionId;
        this.cipherSuites = suites;
        this.hostName = hostName;
        this.renegotiationInfo = renegotiationInfo;
    }

    ClientHello(ByteBuffer in)
    {
        // The major version byte is skipped; only the minor is stored.
        HandshakeMessage.u8(in);
        version = HandshakeMessage.u8(in);
        random = HandshakeMessage.vector(in, 32);
        sessionId = HandshakeMessage.vector(in, HandshakeMessage.u8(in));
        // An empty session id becomes null, and writeBody turns null back into an empty vector.
        if (sessionId.length == 0)
            sessionId = null;
        // The suite list length is given in bytes, two per suite.
        cipherSuites = new int[HandshakeMessage.u16(in) / 2];
        for (int i = 0; i < cipherSuites.length; i++)
            cipherSuites[i] = HandshakeMessage.u16(in);
        // Compression methods are read and ignored.
        HandshakeMessage.vector(in, HandshakeMessage.u8(in));
        // A hello with no extensions block stops here, leaving host name and renegotiation info
        // null and both flags false.
        if (!in.hasRemaining())
            return;
        ByteBuffer exts = ByteBuffer.wrap(HandshakeMessage.vector(in, HandshakeMessage.u16(in)));
        while (exts.hasRemaining())
        {
            int type = HandshakeMessage.u16(exts);
            // Each extension body gets its own buffer, so types not handled here are skipped
            // whole.
            ByteBuffer e = ByteBuffer.wrap(HandshakeMessage.vector(exts, HandshakeMessage.u16(exts)));
            if (type == 0)
            {
                ByteBuffer list = ByteBuffer.wrap(HandshakeMessage.vector(e, HandshakeMessage.u16(e)));
                while (list.hasRemaining())
                {
                    int nameType = HandshakeMessage.u8(list);
                    byte[] name = HandshakeMessage.vector(list, HandshakeMessage.u16(list));
                    // Only name type 0 (host_name) is kept; if there are several, the last one
                    // wins.
                    if (nameType == 0)
                        hostName = new String(name, StandardCharsets.US_ASCII);
                }
            }
            else if (type == 10 || type == 13)
            {
                // supported_groups (10) and signature_algorithms (13) both hold a two-byte byte
                // count followed by two-byte values; any entry 23 (secp256r1) or 0x0401
                // (rsa_pkcs1_sha256) sets the matching flag.
                for (int n = HandshakeMessage.u16(e) / 2; n > 0; n--)
                {
                    int v = HandshakeMessage.u16(e);
                    secp256r1 |= type == 10 && v == 23;
                    rsaSha256 |= type == 13 && v == 0x0401;
                }
            }
            else if (type == 0xff01)
                renegotiationInfo = HandshakeMessage.vector(e, HandshakeMessage.u8(e));
        }
    }

    @Override
    int getType()
    {
        return 1;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        out.write(3);
        out.write(version);
        out.write(random);
        HandshakeMessage.putVector(out, 1, null == sessionId ? new byte[0] : sessionId);
        HandshakeMessage.put16(out, 2 * cipherSuites.length);
        for (int s : cipherSuites)
            HandshakeMessage.put16(out, s);
        // One compression method, null.
        out.write(new byte[] {1, 0});
        ByteArrayOutputStream exts = new ByteArrayOutputStream();
        if (null != hostName)
        {
            byte[] name = hostName.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            // The server_name list length adds 3 to the name: one type byte and a two-byte length.
            // An 11-byte host gives 14.
            HandshakeMessage.put16(e, name.length + 3);
            e.write(0);
            HandshakeMessage.putVector(e, 2, name);
            extension(exts, 0, e.toByteArray());
        }
        // supported_groups: a 2-byte list holding group 23 (secp256r1).
        extension(exts, 10, new byte[] {0, 2, 0, 23});
        // ec_point_formats: one format, 0 (uncompressed).
        extension(exts, 11, new byte[] {1, 0});
        // signature_algorithms, offering only 0x0401, is sent only for minor 3 and above, that is
        // TLS 1.2.
        if (version > 2)
            extension(exts, 13, new byte[] {0, 2, 4, 1});
        renegotiationInfo(exts, renegotiationInfo);
        HandshakeMessage.putVector(out, 2, exts.toByteArray());
    }

    static void extension(ByteArrayOutputStream out, int type, byte[] data) throws IOException
    {
        HandshakeMessage.put16(out, type);
        HandshakeMessage.putVector(out, 2, data);
    }

    /* Writes the renegotiation_info extension, if info is not null. */
    static void renegotiationInfo(ByteArrayOutputStream exts, byte[] info) throws IOException
    {
        if (null != info)
        {
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            HandshakeMessage.putVector(e, 1, info);
            extension(exts, 0xff01, e.toByteArray());
        }
    }

    byte[] getRandom()
    {
        return random;
    }

    String getHostName()
    {
        return hostName;
    }

    /* The minor of client_version. */
    int getVersion()
    {
        return version;
    }

    int getClientVersion()
    {
        return version;
    }

    int[] getCipherSuites()
    {
        return cipherSuites;
    }

    /* Null for an empty session id. */
    byte[] getSessionId()
    {
        return sessionId;
    }

    /* The renegotiated_connection bytes, or null without the extension. */
    byte[] getRenegotiationInfo()
    {
        return renegotiationInfo;
    }

    boolean supportsSecp256r1()
    {
        return secp256r1;
    }

    boolean supportsRsaSha256()
    {
        return rsaSha256;
    }
}
