package welroren.secsignersigg;

/**
 * The curve secp384r1 (1.3.132.0.34).
 */
class NamedCurveE extends CurveParams
{
    static final String OID = "1.3.132.0.34";

    NamedCurveE()
    {
        super(OID);
    }
}
