package welroren.secsignersigg;

/**
 * The curve secp384r1 (1.3.132.0.34).
 */
class NamedCurveE extends CurveParams
{
    NamedCurveE()
    {
        super("1.3.132.0.34");
    }
}
