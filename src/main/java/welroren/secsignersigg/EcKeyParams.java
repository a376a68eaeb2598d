package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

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

    /* The x coordinate as a field element of fixed length (leading zeros kept): the ECDH
     * shared secret when this point is the result of CurveParams.agree.
     */
    byte[] toBytes()
    {
        return BigIntegers.asUnsignedByteArray((getFieldSize() + 7) / 8, x);
    }
}
