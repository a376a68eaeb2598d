/*
 * Suite 47: AES with 16-byte keys and blocks, and 20-byte HmacSHA1 MACs.
 */
package welroren.secsignersigg;

/**
 * TLS_RSA_WITH_AES_128_CBC_SHA.
 */
class CipherSuite47 extends CipherSuite
{
    public CipherSuite47()
    {
        super(47, "TLS_RSA_WITH_AES_128_CBC_SHA", "AES", 16, 16, "HmacSHA1", 20);
    }
}
