package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Validates certificate chains up to the trust store with the JDK's PKIX implementation. The
 * chain may take its intermediate CA certificates from the signature (setSignatureData) or from
 * the caller (setIntermediates).
 */
class CertificateChainValidator
{
    private final ValidatorSettings settings;
    private SecPKICertificate[] intermediates;
    private byte[] signatureData;

    CertificateChainValidator(ValidatorSettings settings)
    {
        this.settings = settings;
    }

    /* Further certificates to build chains from, or null.
     */
    void setIntermediates(SecPKICertificate[] intermediates)
    {
        this.intermediates = intermediates;
    }

    /* The CMS SignedData whose certificates may complete a chain, or null.
     */
    void setSignatureData(byte[] signatureData)
    {
        this.signatureData = signatureData;
    }

    TrustStore getTrustStore()
    {
        return settings.getTrustStore();
    }

    /**
     * Validates the chain of a signer certificate at the given date and reports each certificate
     * of it (notes 1000, 1003, 1011, 1004, 1013), then the result (24, and 6001 on failure).
     *
     * @param chainOut  receives the chain, the certificate first and its issuer at index 1
     * @param doKeyUsageCheck  not needed: PKIX checks the key usage of the CA certificates, the
     *                         verifier that of the signer; doIssuerCheck, allow_false and
     *                         policyCheck are left to the verifier likewise
     * @return  1 for a valid chain, 0 otherwise
     */
    int validate(SecPKICertificate cert, Date date, Vector log, Vector verifiedObjects, Vector chainOut, Vector<VerificationNote> report,
        boolean doKeyUsageCheck, boolean doIssuerCheck, boolean allow_false, Boolean policyCheck) throws SecPKIException
    {
        List<SecPKICertificate> chain = new ArrayList<SecPKICertificate>();
        String failure = null;
        try
        {
            chain = buildChain(cert, date, false, false, false);
        }
        catch (GeneralSecurityException | IOException | ParseException e)
        {
            failure = e.getMessage();
            chain.add(cert);
        }
        for (SecPKICertificate c : chain)
        {
            chainOut.add(c);
            verifiedObjects.add(c);
            report.add(new VerificationNote(1000, c.getSubject().format("", false)));
            report.add(new VerificationNote(1003, c.getIssuer().format("", false)));
            report.add(new VerificationNote(1011, c.getSerialNumber().toString(16).toUpperCase()));
            report.add(new VerificationNote(1004, c.getNotBefore()));
            report.add(new VerificationNote(1013, c.getNotAfter()));
        }
        if (null == failure)
        {
            report.add(new VerificationNote(24, 4006));
            log.add("Certificate chain of " + cert.getSubject().getName() + " is valid.");
            return 1;
        }
        report.add(new VerificationNote(24, failure));
        report.add(new VerificationNote(6001));
        log.add("Certificate chain of " + cert.getSubject().getName() + " is not valid: " + failure);
        return 0;
    }

    /**
     * Validates the chain of a certificate at the given date, checking revocation online as
     * asked (a status that cannot be found is accepted).
     *
     * @param reasons  receives the reason of a failure
     * @param results  receives the certificates of a valid chain
     * @return  1 for a valid chain, 0 otherwise
     */
    int validate(SecPKICertificate cert, Date date, Vector reasons, Vector results, boolean ldapRevocationCheck,
        boolean ocspRevocationCheck, boolean expectUnknownCriticalExtensions) throws SecPKIException
    {
        try
        {
            results.addAll(buildChain(cert, date, ldapRevocationCheck, ocspRevocationCheck, expectUnknownCriticalExtensions));
            return 1;
        }
        catch (GeneralSecurityException | IOException | ParseException e)
        {
            reasons.add("Certificate chain of " + cert.getSubject().getName() + " is not valid: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Checks an attribute certificate: valid at the date and signed by a certificate of the
     * trust store.
     *
     * @return  1 for a valid attribute certificate, 0 otherwise
     */
    int validateAttributeCertificate(AttributeCertificate ac, Date date, Vector log, Vector verifiedObjects, Object unused,
        Vector<VerificationNote> report, boolean doKeyUsageCheck, boolean doIssuerCheck, boolean allow_false)
    {
        try
        {
            X509AttributeCertificateHolder holder = new X509AttributeCertificateHolder(ac.getEncoded());
            for (SecPKICertificate ca : getTrustStore().getCertificates())
            {
                X509CertificateHolder issuer = new X509CertificateHolder(ca.getEncoded());
                if (holder.getIssuer().match(issuer) && holder.isValidOn(null == date ? new Date() : date)
                    && holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer)))
                {
                    verifiedObjects.add(ac);
                    report.add(new VerificationNote(24, 4006));
                    return 1;
                }
            }
            log.add("Attribute certificate not valid or not issued by a trusted authority.");
        }
        catch (Exception e)
        {
            log.add("Attribute certificate cannot be checked: " + e.getMessage());
        }
        report.add(new VerificationNote(6001));
        return 0;
    }

    /* Builds and validates the chain through CertPathBuilder("PKIX"): the certificate first, the
     * trust anchor last.
     */
    private List<SecPKICertificate> buildChain(SecPKICertificate cert, Date date, boolean crl, boolean ocsp, boolean unknownCritical)
        throws GeneralSecurityException, IOException, ParseException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate target = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (SecPKICertificate ca : getTrustStore().getCertificates())
            anchors.add(new TrustAnchor((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(ca.getEncoded())), null));
        List<Certificate> pool = new ArrayList<Certificate>();
        pool.add(target);
        for (int i = 0; null != intermediates && i < intermediates.length; i++)
            pool.add(factory.generateCertificate(new ByteArrayInputStream(intermediates[i].getEncoded())));
        if (null != signatureData)
        {
            try
            {
                for (Object h : new CMSSignedData(signatureData).getCertificates().getMatches(null))
                    pool.add(factory.generateCertificate(new ByteArrayInputStream(((X509CertificateHolder) h).getEncoded())));
            }
            catch (CMSException e)
            {
                Log.debug("Signature data holds no certificates: " + e.getMessage());
            }
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(target);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
        params.setDate(date);
        params.setRevocationEnabled(false);
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
        if (crl || ocsp)
        {
            PKIXRevocationChecker checker = (PKIXRevocationChecker) builder.getRevocationChecker();
            EnumSet<PKIXRevocationChecker.Option> options = EnumSet.of(PKIXRevocationChecker.Option.SOFT_FAIL);
            if (!crl)
                options.add(PKIXRevocationChecker.Option.NO_FALLBACK);
            else if (!ocsp)
                options.add(PKIXRevocationChecker.Option.PREFER_CRLS);
            checker.setOptions(options);
            params.addCertPathChecker(checker);
        }
        if (unknownCritical)
            params.addCertPathChecker(new PKIXCertPathChecker()
            {
                public void init(boolean forward) {}
                public boolean isForwardCheckingSupported() { return true; }
                public Set<String> getSupportedExtensions() { return null; }
                public void check(Certificate c, Collection<String> unresolved) { unresolved.clear(); }
            });
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
        List<SecPKICertificate> chain = new ArrayList<SecPKICertificate>();
        for (Certificate c : result.getCertPath().getCertificates())
            chain.add(new SecPKICertificate(c.getEncoded()));
        chain.add(new SecPKICertificate(result.getTrustAnchor().getTrustedCert().getEncoded()));
        return chain;
    }
}
