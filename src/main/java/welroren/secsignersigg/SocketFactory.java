package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens plain TCP connections.
 */
class SocketFactory
{
    private SocketFactory()
    {
    }

    /**
     * Connects to host:port.
     *
     * @param tcpNoDelay - whether to send small writes at once (no Nagle delay)
     * @param timeoutMillis - the connect timeout, 0 for none
     */
    static Socket createSocket(String host, int port, boolean tcpNoDelay, int timeoutMillis) throws IOException
    {
        Socket socket = new Socket();
        try
        {
            socket.setTcpNoDelay(tcpNoDelay);
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return socket;
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }
}
