/*
 * Names the brainpoolP384r1 curve by passing its object identifier to CurveParams.
 */
package welroren.secsignersigg;

/**
 * The curve brainpoolP384r1 (1.3.36.3.3.2.8.1.1.11).
 */
class BrainpoolP384r1 extends CurveParams
{
    static final String OID = "1.3.36.3.3.2.8.1.1.11";

    BrainpoolP384r1()
    {
        super(OID);
    }
}
