package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * An elliptic-curve public key: an affine point on a curve.
 */
class EcKeyParams
{
    private final CurveParams curve;
    private final BigInteger x;
    private final BigInteger y;

    EcKeyParams(CurveParams curve, BigInteger x, BigInteger y)
    {
        this.curve = curve;
        this.x = x;
        this.y = y;
    }

    CurveParams getCurve()
    {
        return curve;
    }

    BigInteger getX()
    {
        return x;
    }

    BigInteger getY()
    {
        return y;
    }

    /* Size of the curve's field in bits.
     */
    int getFieldSize()
    {
        return curve.getDomain().getCurve().getFieldSize();
    }
}
