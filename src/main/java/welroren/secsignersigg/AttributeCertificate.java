package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An attribute certificate (RFC 5755) bound to the base certificate of its holder.
 */
class AttributeCertificate
{
    private final org.bouncycastle.asn1.x509.AttributeCertificate cert;

    /**
     * @exception ParseException if the bytes are no attribute certificate.
     */
    AttributeCertificate(byte[] der) throws ParseException
    {
        try
        {
            cert = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(der);
        }
        catch (IllegalArgumentException e)
        {
            throw new ParseException("Cannot parse attribute certificate: " + e.getMessage(), 0);
        }
    }

    /**
     * @return  The serial number of the holder's base certificate, or null if the holder is
     *          named otherwise.
     */
    BigInteger getHolderSerialNumber()
    {
        org.bouncycastle.asn1.x509.IssuerSerial base = cert.getAcinfo().getHolder().getBaseCertificateID();
        return (null == base) ? null : base.getSerial().getValue();
    }

    byte[] getEncoded() throws java.io.IOException
    {
        return cert.getEncoded();
    }
}
