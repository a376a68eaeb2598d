package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * The domain parameters of an elliptic curve: field, equation, base point and its order.
 * The subclasses NamedCurveA to NamedCurveE are the curves that XML signatures name by OID.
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
        for (CurveParams c : new CurveParams[] {new NamedCurveA(), new NamedCurveB(), new NamedCurveC(), new NamedCurveD(), new NamedCurveE()})
            if (Arrays.equals(c.oid, contentOf(dottedOid)))
                return c;
        return null;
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
}
