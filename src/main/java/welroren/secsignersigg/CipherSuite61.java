/*
 * Suite 61: AES with 32-byte keys and 16-byte blocks, and 32-byte HmacSHA256 MACs.
 */
package welroren.secsignersigg;

/**
 * TLS_RSA_WITH_AES_256_CBC_SHA256.
 */
class CipherSuite61 extends CipherSuite
{
    public CipherSuite61()
    {
        super(61, "TLS_RSA_WITH_AES_256_CBC_SHA256", "AES", 32, 16, "HmacSHA256", 32);
    }
}
