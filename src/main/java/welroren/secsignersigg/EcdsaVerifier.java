package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * Verifies ECDSA signatures over a hash on one curve.
 */
class EcdsaVerifier implements DigestAlgorithmValidator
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

    public String getName()
    {
        return "ECDSA";
    }

    /* keyBits: field bits; ecBits: order bits, which the policy judges.
     */
    public void checkValidity(java.util.Date at, int keyBits, int ecBits, boolean longTerm, java.util.Vector<VerificationNote> out)
    {
        DefaultAlgorithmValidator.addNoteIfExpired(getKeyExpiration(keyBits, ecBits), at, 6044, ecBits + " bit", out);
    }

    /* Curves with an order under 224 bits were suitable until the end of 2016, under 250 bits
     * until the end of 2025; larger ones have no known end.
     */
    public java.util.Date getKeyExpiration(int keyBits, int ecBits)
    {
        return (ecBits < 224) ? DefaultAlgorithmValidator.endOf(2016) : (ecBits < 250) ? DefaultAlgorithmValidator.endOf(2025) : null;
    }

    /* As above, with (r, s) as the DER ECDSA-Sig-Value sequence.
     */
    boolean verify(Asn1Sequence signature, byte[] hash, EcKeyParams pub) throws ParseException
    {
        if (signature.size() != 2 || !(signature.getChild(0) instanceof Asn1Integer) || !(signature.getChild(1) instanceof Asn1Integer))
            throw new ParseException("ECDSA signature is not a sequence of two integers", 0);
        return verify(((Asn1Integer) signature.getChild(0)).getValue(), ((Asn1Integer) signature.getChild(1)).getValue(), hash, pub);
    }
}
