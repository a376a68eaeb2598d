package welroren.secsignersigg;

/**
 * The curve brainpoolP256r1 (1.3.36.3.3.2.8.1.1.7).
 */
class NamedCurveA extends CurveParams
{
    static final String OID = "1.3.36.3.3.2.8.1.1.7";

    NamedCurveA()
    {
        super(OID);
    }
}
