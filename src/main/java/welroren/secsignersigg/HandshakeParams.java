package welroren.secsignersigg;

/**
 * What a TLS handshake draws on: the random source and the client credentials, and the
 * restart a server asked for with HelloRequest.
 */
class HandshakeParams
{
    private final SecureRandomSource random;
    private final ClientCredentials clientCredentials;
    private boolean restartPending;
    private byte[] restartSessionId;

    HandshakeParams(SecureRandomSource random, ClientCredentials clientCredentials)
    {
        this.random = random;
        this.clientCredentials = clientCredentials;
    }

    SecureRandomSource getRandom()
    {
        return random;
    }

    ClientCredentials getClientCredentials()
    {
        return clientCredentials;
    }

    /* Asks the connection to send a new ClientHello offering the given session id.
     */
    void restart(byte[] sessionId, int securityLevel, String host, byte[] randomSeed, boolean transcriptFrozen)
    {
        restartPending = true;
        restartSessionId = sessionId;
    }

    /* True once after restart(); the session id to offer is then in getRestartSessionId().
     */
    boolean takeRestart()
    {
        boolean r = restartPending;
        restartPending = false;
        return r;
    }

    byte[] getRestartSessionId()
    {
        return restartSessionId;
    }
}
