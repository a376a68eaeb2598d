/*
 * Suite 49191: AES with 16-byte keys and blocks, 32-byte HmacSHA256 MACs; needs a
 * ServerKeyExchange.
 */
package welroren.secsignersigg;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256.
 */
class CipherSuite49191 extends CipherSuite
{
    public CipherSuite49191()
    {
        super(49191, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "AES", 16, 16, "HmacSHA256", 32);
    }
}
