package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * One TLS connection's record layer: writes records (fragmented, protected with the active
 * cipher suite), reads and opens records, reassembles handshake messages for the TlsHandshake
 * and hands out application data. Also holds the connection state the handshake reads and sets.
 */
class TlsContext
{
    private static final int MAX_FRAGMENT = 16384;

    private final InputStream in;
    private final OutputStream out;
    private final int maxVersion;
    private final String hostName;
    private final InetAddress localAddress;
    private int version;
    private int peerVersion;
    private CipherSuite pendingCipher, readCipher, writeCipher;
    private SecPKICertificate[] certificates;
    private String serverName;
    private TlsHandshake handshake;
    private HandshakeParams params;
    private ServerNameListener listener;
    private final ByteArrayOutputStream handshakeBuffer = new ByteArrayOutputStream();
    private boolean closeReceived;
    private boolean failed;

    /* hostName: the client's target (sent as SNI), null on a server.
     */
    TlsContext(InputStream in, OutputStream out, int maxVersion, String hostName, InetAddress localAddress)
    {
        this.in = in;
        this.out = out;
        this.maxVersion = maxVersion;
        this.hostName = hostName;
        this.localAddress = localAddress;
    }

    static String versionName(int minor)
    {
        return (minor == 0) ? "SSL 3.0" : "TLS 1." + (minor - 1);
    }

    int getVersionMinor()
    {
        return version;
    }

    void setVersion(int minor)
    {
        version = minor;
    }

    int getMaxVersion()
    {
        return maxVersion;
    }

    void setPeerVersion(int minor)
    {
        peerVersion = minor;
    }

    /* Server: the client_version of the ClientHello. */
    int getOfferedVersion()
    {
        return peerVersion;
    }

    String getHostName()
    {
        return hostName;
    }

    void setServerName(String name)
    {
        serverName = name;
    }

    /* Server: the host name the client asked for (SNI), or null. */
    String getServerName()
    {
        return serverName;
    }

    void setCertificates(SecPKICertificate[] certificates)
    {
        this.certificates = certificates;
    }

    /* The peer's certificate chain, leaf first. */
    SecPKICertificate[] getCertificates()
    {
        return certificates;
    }

    /* The cipher suite negotiated last (keys installed), which also holds the master secret. */
    void setCipher(CipherSuite cipherSuite)
    {
        pendingCipher = cipherSuite;
    }

    CipherSuite getSecurityParameters()
    {
        return pendingCipher;
    }

    /* The session id a restarted handshake offers: the old one. */
    byte[] createSessionId(byte[] oldId, String host, byte[] randomSeed, CipherSuite cipherSuite, SecPKICertificate[] certs)
    {
        return oldId;
    }

    byte[] getRandomSeed()
    {
        return null;
    }

    int getSecurityLevel()
    {
        return 0;
    }

    /* Sends payload as records of the given content type under the active write state.
     */
    synchronized void sendRecord(byte[] payload, int contentType) throws IOException
    {
        if (failed)
            throw new TlsException("TLS connection failed");
        int off = 0;
        do
        {
            byte[] fragment = Arrays.copyOfRange(payload, off, Math.min(payload.length, off + MAX_FRAGMENT));
            off += fragment.length;
            int minor = Math.max(1, version);
            if (null != writeCipher)
                fragment = writeCipher.seal(contentType, minor, fragment);
            out.write(new byte[] {(byte) contentType, 3, (byte) minor, (byte) (fragment.length >> 8), (byte) fragment.length});
            out.write(fragment);
        }
        while (off < payload.length);
        out.flush();
    }

    /* Sends the alert; after a fatal one the connection is failed.
     */
    void sendAlert(Alert alert, int contentType)
    {
        try
        {
            sendRecord(alert.toBytes(), contentType);
        }
        catch (IOException e)
        {
            Log.debug("TLS alert not sent: " + e);
        }
        if (alert.getLevel() == 2)
            failed = true;
    }

    /* Sends ChangeCipherSpec and protects all further records with the pending cipher suite.
     */
    synchronized void switchCipher() throws IOException
    {
        sendRecord(new byte[] {1}, 20);
        writeCipher = pendingCipher;
    }

    /* Reads records until the handshake is done. A client has sent its ClientHello before.
     */
    void runHandshake(TlsHandshake handshake, HandshakeParams params, ServerNameListener listener) throws IOException
    {
        this.handshake = handshake;
        this.params = params;
        this.listener = listener;
        while (!handshake.isHandshakeDone())
            if (null == readRecord())
                throw new EOFException("TLS connection closed during the handshake");
    }

    /* The next application data, or null at the end of the connection.
     */
    byte[] readApplicationData() throws IOException
    {
        byte[] data;
        do
            data = readRecord();
        while (null != data && data.length == 0);
        return data;
    }

    /* Reads one record and handles it; returns its application data (empty for other types)
     * or null at the end of the connection.
     */
    private byte[] readRecord() throws IOException
    {
        if (closeReceived)
            return null;
        byte[] header = new byte[5];
        int n = in.readNBytes(header, 0, 5);
        if (n == 0)
            return null;
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        if (n < 5 || length > MAX_FRAGMENT + 2048)
            throw fatal(10, "TLS record header invalid");
        byte[] fragment = in.readNBytes(length);
        if (fragment.length < length)
            throw new EOFException("TLS record truncated");
        int type = header[0] & 0xff;
        if (null != readCipher)
        {
            try
            {
                fragment = readCipher.open(type, header[2] & 0xff, fragment);
            }
            catch (TlsException e)
            {
                sendAlert(Alert.of(20, 2), 21);
                throw e;
            }
        }
        switch (type)
        {
        case 20:
            handshake.handleChangeCipherSpec();
            readCipher = pendingCipher;
            break;
        case 21:
            if (fragment.length == 2 && fragment[1] == 0)
                closeReceived = true;
            else if (fragment.length != 2 || fragment[0] == 2)
            {
                failed = true;
                throw new TlsException("TLS alert received: " + (fragment.length == 2 ? fragment[1] & 0xff : -1));
            }
            return closeReceived ? null : new byte[0];
        case 22:
            handshakeBuffer.write(fragment);
            processHandshakeBuffer();
            break;
        case 23:
            if (!handshake.isHandshakeDone())
                throw fatal(10, "TLS application data before the handshake is done");
            return fragment;
        default:
            throw fatal(10, "TLS unknown record type " + type);
        }
        return new byte[0];
    }

    /* Hands the complete messages in the buffer to the handshake and keeps a partial one.
     */
    private void processHandshakeBuffer() throws IOException
    {
        byte[] buf = handshakeBuffer.toByteArray();
        int end = 0;
        while (end + 4 <= buf.length)
        {
            int len = ((buf[end + 1] & 0xff) << 16) | ((buf[end + 2] & 0xff) << 8) | (buf[end + 3] & 0xff);
            if (end + 4 + len > buf.length)
                break;
            end += 4 + len;
        }
        if (end == 0)
            return;
        handshakeBuffer.reset();
        handshakeBuffer.write(buf, end, buf.length - end);
        handshake.processHandshakeMessages(Arrays.copyOf(buf, end), listener);
        if (params.takeRestart())
            handshake.sendClientHello(maxVersion, params.getRestartSessionId(), null, null, hostName, localAddress);
    }

    private TlsException fatal(int description, String message)
    {
        sendAlert(Alert.of(description, 2), 21);
        return new TlsException(message);
    }
}
