/*
 * Binds the secp384r1 OID to the shared curve parameter base.
 */
package welroren.secsignersigg;

/**
 * The curve secp384r1 (1.3.132.0.34).
 */
class Secp384r1 extends CurveParams
{
    static final String OID = "1.3.132.0.34";

    Secp384r1()
    {
        super(OID);
    }
}
