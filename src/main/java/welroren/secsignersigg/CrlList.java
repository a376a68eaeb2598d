package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * CRLs at hand as a CrlSource, read with the JDK (X509CRL). A CRL is taken only if the
 * certificate of its issuer, given with it, verifies its signature.
 */
class CrlList implements CrlSource
{
    private final List<X509CRL> crls = new ArrayList<X509CRL>();

    /**
     * @param crls     the DER-encoded CRLs
     * @param issuers  the certificates of their issuers
     * @throws GeneralSecurityException if a CRL cannot be read, has no issuer among the
     *                                  certificates or its signature is not valid
     */
    CrlList(byte[][] crls, SecPKICertificate[] issuers) throws GeneralSecurityException, IOException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (byte[] der : crls)
        {
            X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(der));
            X509Certificate issuer = null;
            for (SecPKICertificate c : issuers)
            {
                X509Certificate x = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
                if (x.getSubjectX500Principal().equals(crl.getIssuerX500Principal()))
                    issuer = x;
            }
            if (null == issuer)
                throw new CRLException("No issuer certificate for the CRL of " + crl.getIssuerX500Principal());
            crl.verify(issuer.getPublicKey());
            this.crls.add(crl);
        }
    }

    /* The status from the first CRL of the certificate's issuer (the identifier is
     * "issuer name#serial number in hex", SecPKICertificate.getIdentifier).
     */
    public RevocationInfo getRevocationInfo(String certificateIdentifier)
    {
        for (X509CRL crl : crls)
        {
            String prefix = crl.getIssuerX500Principal().getName() + "#";
            if (certificateIdentifier.startsWith(prefix))
            {
                X509CRLEntry entry = crl.getRevokedCertificate(new BigInteger(certificateIdentifier.substring(prefix.length()), 16));
                return new RevocationInfo((null == entry) ? null : entry.getRevocationDate(), crl.getThisUpdate());
            }
        }
        return null;
    }
}
