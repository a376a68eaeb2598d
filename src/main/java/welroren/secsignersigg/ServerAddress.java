package welroren.secsignersigg;

/**
 * One configured SecPKI server: host name (or address) and TCP port.
 */
class ServerAddress
{
    private final String host;
    private final int port;

    ServerAddress(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    String getHost()
    {
        return host;
    }

    int getPort()
    {
        return port;
    }
}
