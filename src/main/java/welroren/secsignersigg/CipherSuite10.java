/*
 * Suite 10: DESede with 24-byte keys and 8-byte blocks, and 20-byte HmacSHA1 MACs.
 */
package welroren.secsignersigg;

/**
 * TLS_RSA_WITH_3DES_EDE_CBC_SHA.
 */
class CipherSuite10 extends CipherSuite
{
    public CipherSuite10()
    {
        super(10, "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "DESede", 24, 8, "HmacSHA1", 20);
    }
}
