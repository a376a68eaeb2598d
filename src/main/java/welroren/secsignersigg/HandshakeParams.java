package welroren.secsignersigg;

/**
 * What a TLS handshake draws on: the random source and the client credentials, and the
 * restart a server asked for with HelloRequest.
 */
class HandshakeParams
{
    private final SecureRandomSource random;
    private final ResumeSession resumeSession;
    private boolean restartPending;
    private byte[] restartSessionId;

    HandshakeParams(SecureRandomSource random, ResumeSession resumeSession)
    {
        this.random = random;
        this.resumeSession = resumeSession;
    }

    SecureRandomSource getRandom()
    {
        return random;
    }

    ResumeSession getResumeSession()
    {
        return resumeSession;
    }

    /* Asks the connection to send a new ClientHello offering the given session id.
     */
    void restart(byte[] sessionId, int securityLevel, String host, byte[] randomSeed, boolean keysReady)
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
