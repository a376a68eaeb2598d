package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An X.509 certificate: names, public key material and extensions.
 */
class SecPKICertificate
{
    /**
     * The extension qcStatements and its statement QcCompliance (ETSI EN 319 412-5).
     */
    private static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";
    private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";

    private final X509Certificate cert;
    private final SubjectPublicKeyInfo keyInfo;

    /**
     * Parses a certificate from its DER encoding.
     *
     * @exception ParseException if the bytes are no certificate.
     */
    SecPKICertificate(byte[] der) throws ParseException
    {
        try
        {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            keyInfo = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded()).getSubjectPublicKeyInfo();
        }
        catch (CertificateException | IllegalArgumentException e)
        {
            throw new ParseException("Cannot parse certificate: " + e.getMessage(), 0);
        }
    }

    byte[] getEncoded() throws IOException
    {
        try
        {
            return cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * @return  The RSA modulus, unsigned big-endian, or null for another kind of key.
     */
    byte[] getRsaModulus()
    {
        RSAPublicKey key = getRsaKey();
        return (null == key) ? null : unsigned(key.getModulus());
    }

    /**
     * @return  The RSA public exponent, unsigned big-endian, or null for another kind of key.
     */
    byte[] getRsaExponent()
    {
        RSAPublicKey key = getRsaKey();
        return (null == key) ? null : unsigned(key.getPublicExponent());
    }

    /**
     * @return  The length of the RSA modulus in bytes, 0 for another kind of key.
     */
    int getModulusLength()
    {
        RSAPublicKey key = getRsaKey();
        return (null == key) ? 0 : (key.getModulus().bitLength() + 7) / 8;
    }

    /**
     * @return  The encoded EC public point as the certificate holds it (04 || X || Y), or null
     *          for another kind of key.
     */
    byte[] getEcPoint()
    {
        return isEcKey() ? keyInfo.getPublicKeyData().getBytes() : null;
    }

    /**
     * @return  The EC public key on one of the named curves, or null for another kind of key
     *          or another curve.
     */
    EcKeyParams getEcKeyParams()
    {
        if (!isEcKey() || !(keyInfo.getAlgorithm().getParameters() instanceof ASN1ObjectIdentifier))
            return null;
        CurveParams curve = CurveParams.forOid(((ASN1ObjectIdentifier) keyInfo.getAlgorithm().getParameters()).getId());
        if (null == curve)
            return null;
        ECPoint point = curve.getDomain().getCurve().decodePoint(getEcPoint()).normalize();
        return new EcKeyParams(curve, point.getAffineXCoord().toBigInteger(), point.getAffineYCoord().toBigInteger());
    }

    Asn1Name getSubject()
    {
        return toName(cert.getSubjectX500Principal().getEncoded());
    }

    Asn1Name getIssuer()
    {
        return toName(cert.getIssuerX500Principal().getEncoded());
    }

    BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    /**
     * @return  A key that names this certificate among all: issuer and serial number.
     */
    String getIdentifier()
    {
        return getIssuer().getName() + "#" + getSerialNumber().toString(16);
    }

    /**
     * @return  True if the certificate declares itself qualified (QcCompliance statement).
     */
    boolean isQualified()
    {
        byte[] ext = cert.getExtensionValue(QC_STATEMENTS);
        if (null == ext)
            return false;
        ASN1Sequence statements = ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (int i = 0; i < statements.size(); i++)
            if (QC_COMPLIANCE.equals(QCStatement.getInstance(statements.getObjectAt(i)).getStatementId().getId()))
                return true;
        return false;
    }

    /**
     * @return  The DNS names and IP addresses (text form) of the subject alternative names, else
     *          the common name, for matching a host name.
     */
    String[] getSubjectNames()
    {
        List<String> names = new ArrayList<String>();
        try
        {
            Collection<List<?>> alt = cert.getSubjectAlternativeNames();
            if (null != alt)
                for (List<?> entry : alt)
                    if (Integer.valueOf(2).equals(entry.get(0)) || Integer.valueOf(7).equals(entry.get(0)))
                        names.add((String) entry.get(1));
        }
        catch (CertificateParsingException e)
        {
            Log.logException(e);
        }
        String commonName = getSubject().getCommonName();
        if (names.isEmpty() && null != commonName)
            names.add(commonName);
        return names.toArray(new String[0]);
    }

    /**
     * Gives the values of the extension with the given OID, or null if the certificate has
     * none. Each value is decoded by the class that knows its OID.
     *
     * @exception ParseException if the extension value is malformed.
     */
    Asn1Value[] getExtensions(Asn1ObjectId oid) throws ParseException
    {
        byte[] ext = cert.getExtensionValue(oid.toDottedString());
        if (null == ext)
            return null;
        boolean critical = cert.getCriticalExtensionOIDs() != null && cert.getCriticalExtensionOIDs().contains(oid.toDottedString());
        Asn1Object value = Asn1Parser.parse(ASN1OctetString.getInstance(ext).getOctets());
        try
        {
            return new Asn1Value[] {decodeValue(oid, critical, value)};
        }
        catch (ClassCastException e)
        {
            throw new ParseException("Extension " + oid + " has the wrong structure", 0);
        }
    }

    private static BaseValue decodeValue(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException
    {
        switch (oid.toDottedString())
        {
            case Asn1ObjectId.KEY_USAGE:
                return new KeyUsageExtension(oid, critical, value);
            case "1.3.36.8.3.1":
                return new DateValue(oid, critical, value);
            case "1.3.36.8.3.2":
                return new Procuration(oid, critical, value);
            case "1.3.36.8.3.3":
                return new AdmissionSyntax(oid, critical, value);
            case "1.3.36.8.3.4":
                return new MonetaryValue(oid, critical, value);
            case "1.3.36.8.3.5":
                return new AgeRestriction(oid, critical, value);
            case "1.3.36.8.3.12":
                return new GenericValue(oid, critical, value);
            default:
                return new DelegatingValue(oid, critical, value);
        }
    }

    @Override
    public String toString()
    {
        return "Certificate of " + getSubject().getName() + " issued by " + getIssuer().getName() + ", serial " + getSerialNumber();
    }

    private boolean isEcKey()
    {
        return X9ObjectIdentifiers.id_ecPublicKey.equals(keyInfo.getAlgorithm().getAlgorithm());
    }

    private RSAPublicKey getRsaKey()
    {
        PublicKey key = cert.getPublicKey();
        return (key instanceof RSAPublicKey) ? (RSAPublicKey) key : null;
    }

    private static byte[] unsigned(BigInteger value)
    {
        byte[] b = value.toByteArray();
        return (b.length > 1 && b[0] == 0) ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static Asn1Name toName(byte[] der)
    {
        try
        {
            return new Asn1Name((Asn1Sequence) Asn1Parser.parse(der));
        }
        catch (ParseException e)
        {
            throw new IllegalStateException("Name of a parsed certificate cannot be read", e);
        }
    }

    /**
     * @return  True if the certificate tells where its revocation status is found: CRL
     *          distribution points or an OCSP responder in its authority information access.
     */
    boolean hasRevocationInfo()
    {
        byte[] aia = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (null != aia)
            for (AccessDescription d : AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(aia).getOctets()).getAccessDescriptions())
                if (AccessDescription.id_ad_ocsp.equals(d.getAccessMethod()))
                    return true;
        return null != cert.getExtensionValue("2.5.29.31");
    }

    /**
     * @return  True for a test certificate of the vendor named in the method's name: its issuer
     *          names both the vendor and TEST.
     */
    boolean isMedisignTestCertificate()
    {
        String issuer = getIssuer().getName().toUpperCase();
        return issuer.contains("MEDISIGN") && issuer.contains("TEST");
    }

    java.util.Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    java.util.Date getNotAfter()
    {
        return cert.getNotAfter();
    }
}
