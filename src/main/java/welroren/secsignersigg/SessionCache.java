package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * Server side of TLS: the credentials by host name (SNI) and the finished sessions by id.
 */
class SessionCache
{
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final Map<String, ServerCredentials> credentials = new HashMap<>();
    private final ServerCredentials defaultCredentials;

    SessionCache(ServerCredentials defaultCredentials)
    {
        this.defaultCredentials = defaultCredentials;
    }

    /* Credentials used when the client names the given host.
     */
    void addCredentials(String host, ServerCredentials c)
    {
        credentials.put(host.toLowerCase(), c);
    }

    ServerCredentials credentialsFor(String host)
    {
        ServerCredentials c = (null == host) ? null : credentials.get(host.toLowerCase());
        return (null == c) ? defaultCredentials : c;
    }

    /* [0] the CipherSuite holding the master secret, [1] the client certificates; null if unknown.
     */
    synchronized Object[] sessionFor(byte[] sessionId)
    {
        return (null == sessionId) ? null : sessions.get(HexEncoder.toHex(sessionId));
    }

    synchronized void put(byte[] sessionId, CipherSuite suite, SecPKICertificate[] clientCerts)
    {
        if (null != sessionId && sessionId.length > 0)
            sessions.put(HexEncoder.toHex(sessionId), new Object[] {suite, clientCerts});
    }
}
