package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * What TLS connections share: the random source, the client credentials, the client's
 * sessions for resumption (by host and port) and the server's SessionCache.
 */
class TlsConfig
{
    private final SecureRandomSource random = new SecureRandomSource();
    private final ClientCredentials clientCredentials;
    private final SessionCache sessionCache;
    private final Map<String, Object[]> clientSessions = new HashMap<>();

    /* clientCredentials: null for a client without certificate; sessionCache: null for a
     * configuration used only by clients.
     */
    TlsConfig(ClientCredentials clientCredentials, SessionCache sessionCache)
    {
        this.clientCredentials = clientCredentials;
        this.sessionCache = sessionCache;
    }

    /* The configuration a TlsSocket is built with. */
    TlsConfig getContext()
    {
        return this;
    }

    SecureRandomSource getRandom()
    {
        return random;
    }

    ClientCredentials getClientCredentials()
    {
        return clientCredentials;
    }

    SessionCache getSessionCache()
    {
        return sessionCache;
    }

    /* Client: {session id, CipherSuite, server certificates} of the last session with the server, or null. */
    synchronized Object[] clientSessionFor(String server)
    {
        return clientSessions.get(server);
    }

    synchronized void putClientSession(String server, byte[] sessionId, CipherSuite suite, SecPKICertificate[] certs)
    {
        if (null != sessionId && sessionId.length > 0)
            clientSessions.put(server, new Object[] {sessionId, suite, certs});
    }
}
