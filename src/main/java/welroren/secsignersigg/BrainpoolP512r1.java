/*
 * Names the brainpoolP512r1 curve by passing its object identifier to CurveParams.
 */
package welroren.secsignersigg;

/**
 * The curve brainpoolP512r1 (1.3.36.3.3.2.8.1.1.13).
 */
class BrainpoolP512r1 extends CurveParams
{
    static final String OID = "1.3.36.3.3.2.8.1.1.13";

    BrainpoolP512r1()
    {
        super(OID);
    }
}
