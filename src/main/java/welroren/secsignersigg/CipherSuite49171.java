/*
 * Suite 49171: AES with 16-byte keys and blocks, 20-byte HmacSHA1 MACs; needs a ServerKeyExchange.
 */
package welroren.secsignersigg;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA.
 */
class CipherSuite49171 extends CipherSuite
{
    public CipherSuite49171()
    {
        super(49171, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "AES", 16, 16, "HmacSHA1", 20);
    }
}
