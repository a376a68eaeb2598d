/*
 * Suite 49172: AES with 32-byte keys and 16-byte blocks, 20-byte HmacSHA1 MACs; needs a
 * ServerKeyExchange.
 */
package welroren.secsignersigg;

/**
 * TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA.
 */
class CipherSuite49172 extends CipherSuite
{
    public CipherSuite49172()
    {
        super(49172, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "AES", 32, 16, "HmacSHA1", 20);
    }
}
