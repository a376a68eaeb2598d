package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A TLS 1.0 to 1.2 connection over a TCP socket. The constructor connects and completes the
 * handshake, as client or as server; then the streams carry application data. Each write to
 * the output stream sends a record at once.
 */
class TlsSocket extends Socket
{
    private final Socket socket;
    private final TlsContext context;
    private final InputStream input = new TlsInputStream();
    private final OutputStream output = new TlsOutputStream();

    /**
     * Client: connects to host:port (from localBind if not null) and completes the handshake,
     * resuming the last session with that server if the config has one.
     *
     * @param useClientCredentials - whether the client credentials of the config may be used
     * @param sniHost - the host name sent to the server
     */
    TlsSocket(TlsConfig config, int maxVersionMinor, String host, int port, boolean useClientCredentials, String sniHost,
        InetAddress localBind, int connectTimeoutMillis) throws IOException
    {
        socket = new Socket();
        try
        {
            if (null != localBind)
                socket.bind(new InetSocketAddress(localBind, 0));
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMillis);
            context = new TlsContext(socket.getInputStream(), socket.getOutputStream(), maxVersionMinor, sniHost, localBind);
            HandshakeParams params = new HandshakeParams(config.getRandom(), config.getClientCredentials());
            TlsHandshake handshake = new TlsHandshake(context, params, useClientCredentials);
            String server = host + ":" + port;
            Object[] cached = config.clientSessionFor(server);
            if (null == cached)
                cached = new Object[3];
            handshake.sendClientHello(maxVersionMinor, (byte[]) cached[0], (CipherSuite) cached[1], (SecPKICertificate[]) cached[2],
                sniHost, localBind);
            context.runHandshake(handshake, params, null);
            config.putClientSession(server, handshake.getSessionId(), context.getSecurityParameters(), context.getCertificates());
        }
        catch (IOException | RuntimeException e)
        {
            socket.close();
            throw e;
        }
    }

    /**
     * Server: completes the handshake on an accepted connection with the credentials and
     * sessions of the config's SessionCache.
     *
     * @param requestClientCertificate - whether to ask the client for a certificate
     * @param listener - told the host name the client asks for, may be null
     */
    TlsSocket(TlsConfig config, Socket accepted, int maxVersionMinor, boolean requestClientCertificate, ServerNameListener listener)
        throws IOException
    {
        socket = accepted;
        try
        {
            context = new TlsContext(socket.getInputStream(), socket.getOutputStream(), maxVersionMinor, null, null);
            HandshakeParams params = new HandshakeParams(config.getRandom(), null);
            TlsHandshake handshake = new TlsHandshake(context, params, false);
            handshake.startServer(config.getSessionCache());
            handshake.setRequestClientCertificate(requestClientCertificate);
            context.runHandshake(handshake, params, listener);
            config.getSessionCache().put(handshake.getSessionId(), context.getSecurityParameters(), context.getCertificates());
        }
        catch (IOException | RuntimeException e)
        {
            socket.close();
            throw e;
        }
    }

    /* The peer's certificate chain, leaf first (on a server null if the client sent none).
     */
    SecPKICertificate[] getCertificates()
    {
        return context.getCertificates();
    }

    /* Server: the host name the client asked for, or null. */
    String getServerName()
    {
        return context.getServerName();
    }

    @Override
    public InputStream getInputStream()
    {
        return input;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return output;
    }

    @Override
    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    @Override
    public int getPort()
    {
        return socket.getPort();
    }

    @Override
    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    @Override
    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    @Override
    public boolean isConnected()
    {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed()
    {
        return socket.isClosed();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    /* Sends close_notify, then closes the TCP connection.
     */
    @Override
    public synchronized void close() throws IOException
    {
        if (!socket.isClosed())
        {
            context.sendAlert(Alert.of(0, 1), 21);
            socket.close();
        }
    }

    private class TlsInputStream extends InputStream
    {
        private byte[] data = new byte[0];
        private int pos;
        private boolean end;

        @Override
        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
                return 0;
            while (pos == data.length)
            {
                if (end || null == (data = context.readApplicationData()))
                {
                    end = true;
                    data = new byte[0];
                    pos = 0;
                    return -1;
                }
                pos = 0;
            }
            int n = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public int available()
        {
            return data.length - pos;
        }
    }

    private class TlsOutputStream extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (len > 0)
                context.sendRecord(Arrays.copyOfRange(b, off, off + len), 23);
        }
    }
}
