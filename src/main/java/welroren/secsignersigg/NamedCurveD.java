package welroren.secsignersigg;

/**
 * The curve brainpoolP512r1 (1.3.36.3.3.2.8.1.1.13).
 */
class NamedCurveD extends CurveParams
{
    NamedCurveD()
    {
        super("1.3.36.3.3.2.8.1.1.13");
    }
}
