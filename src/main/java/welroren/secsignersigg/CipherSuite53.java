/*
 * Suite 53: AES with 32-byte keys and 16-byte blocks, and 20-byte HmacSHA1 MACs.
 */
package welroren.secsignersigg;

/**
 * TLS_RSA_WITH_AES_256_CBC_SHA.
 */
class CipherSuite53 extends CipherSuite
{
    public CipherSuite53()
    {
        super(53, "TLS_RSA_WITH_AES_256_CBC_SHA", "AES", 32, 16, "HmacSHA1", 20);
    }
}
