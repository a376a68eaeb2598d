/*
 * Suite 60: AES with 16-byte keys and blocks, and 32-byte HmacSHA256 MACs.
 */
package welroren.secsignersigg;

/**
 * TLS_RSA_WITH_AES_128_CBC_SHA256.
 */
class CipherSuite60 extends CipherSuite
{
    public CipherSuite60()
    {
        super(60, "TLS_RSA_WITH_AES_128_CBC_SHA256", "AES", 16, 16, "HmacSHA256", 32);
    }
}
