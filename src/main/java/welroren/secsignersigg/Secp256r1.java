/*
 * Binds the secp256r1 OID to the shared curve parameter base.
 */
package welroren.secsignersigg;

/**
 * The curve secp256r1 (1.2.840.10045.3.1.7).
 */
class Secp256r1 extends CurveParams
{
    static final String OID = "1.2.840.10045.3.1.7";

    Secp256r1()
    {
        super(OID);
    }
}
