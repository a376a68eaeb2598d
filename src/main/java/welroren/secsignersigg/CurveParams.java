package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The domain parameters of an elliptic curve: field, equation, base point and its order.
 * The subclasses (BrainpoolP256r1, Secp256r1, ...) are the curves that XML signatures name by OID.
 */
class CurveParams
{
    private final ECDomainParameters domain;

    /* The OID as DER content bytes.
     */
    private final byte[] oid;

    protected CurveParams(String dottedOid)
    {
        this.domain = new ECDomainParameters(ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(dottedOid)));
        this.oid = contentOf(dottedOid);
    }

    /* The curve of the given OID: one of the named curve classes, or null for another curve.
     */
    static CurveParams forOid(String dottedOid)
    {
        switch (dottedOid)
        {
            case BrainpoolP256r1.OID: return new BrainpoolP256r1();
            case Secp256r1.OID: return new Secp256r1();
            case BrainpoolP384r1.OID: return new BrainpoolP384r1();
            case BrainpoolP512r1.OID: return new BrainpoolP512r1();
            case Secp384r1.OID: return new Secp384r1();
            default: return null;
        }
    }

    byte[] getOid()
    {
        return oid.clone();
    }

    BigInteger getOrder()
    {
        return domain.getN();
    }

    ECDomainParameters getDomain()
    {
        return domain;
    }

    private static byte[] contentOf(String dottedOid)
    {
        try
        {
            byte[] der = new ASN1ObjectIdentifier(dottedOid).getEncoded();
            return Arrays.copyOfRange(der, 2, der.length);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /* A new random key pair on this curve.
     */
    EcdhKeyPair generateKeyPair()
    {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair kp = gen.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) kp.getPublic()).getQ().normalize();
        return new EcdhKeyPair(new EcKeyParams(this, q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()),
            ((ECPrivateKeyParameters) kp.getPrivate()).getD());
    }

    /* ECDH: the point privateKey * peer, whose toBytes() is the shared secret.
     */
    EcKeyParams agree(BigInteger privateKey, EcKeyParams peer)
    {
        ECPoint p = domain.getCurve().validatePoint(peer.getX(), peer.getY()).multiply(privateKey).normalize();
        if (p.isInfinity())
            throw new IllegalArgumentException("ECDH result is the point at infinity");
        return new EcKeyParams(this, p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger());
    }
}
