/*
 * Names the brainpoolP256r1 curve by passing its object identifier to CurveParams.
 */
package welroren.secsignersigg;

/**
 * The curve brainpoolP256r1 (1.3.36.3.3.2.8.1.1.7).
 */
class BrainpoolP256r1 extends CurveParams
{
    static final String OID = "1.3.36.3.3.2.8.1.1.7";

    BrainpoolP256r1()
    {
        super(OID);
    }
}
