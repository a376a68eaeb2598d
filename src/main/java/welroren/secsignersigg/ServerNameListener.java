package welroren.secsignersigg;

/**
 * Told by a server handshake which host name (SNI) the client asked for.
 */
interface ServerNameListener
{
    /* host: the name the client sent, or null; buffer: the received handshake bytes.
     */
    void onServerName(String host, byte[] buffer);
}
