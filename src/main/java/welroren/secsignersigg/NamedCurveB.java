package welroren.secsignersigg;

/**
 * The curve secp256r1 (1.2.840.10045.3.1.7).
 */
class NamedCurveB extends CurveParams
{
    NamedCurveB()
    {
        super("1.2.840.10045.3.1.7");
    }
}
