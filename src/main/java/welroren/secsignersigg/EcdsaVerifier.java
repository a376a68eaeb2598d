package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * Verifies ECDSA signatures over a hash on one curve.
 */
class EcdsaVerifier
{
    private final CurveParams curve;

    EcdsaVerifier(CurveParams curve)
    {
        this.curve = curve;
    }

    /* True if (r, s) is a valid signature of the hash under the public key; the hash is
     * cut to the bit length of the curve order as ECDSA prescribes.
     */
    boolean verify(BigInteger r, BigInteger s, byte[] hash, EcKeyParams pub)
    {
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(
            curve.getDomain().getCurve().validatePoint(pub.getX(), pub.getY()), curve.getDomain()));
        return signer.verifySignature(hash, r, s);
    }
}
