package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * A CMS (PKCS #7) SignedData structure, read through BouncyCastle.
 */
class CmsSignedData implements SignatureContainer {
    private final CMSSignedData signedData;
    private final List<SignerInformation> signers;

    /** Reads the DER-encoded SignedData. */
    CmsSignedData(final byte[] der) throws CMSException {
        this(der, null);
    }

    /**
     * Reads the DER-encoded SignedData; detachedContent is the signed content if it is not inside (may be null).
     * Bytes after the SignedData (the zero padding of a PDF /Contents) are ignored.
     */
    CmsSignedData(final byte[] der, final byte[] detachedContent) throws CMSException {
        final ByteArrayInputStream in = new ByteArrayInputStream(der);
        signedData = (detachedContent == null) ? new CMSSignedData(in) : new CMSSignedData(new CMSProcessableByteArray(detachedContent), in);
        signers = new ArrayList<SignerInformation>(signedData.getSignerInfos().getSigners());
    }

    int getSignerInfoCount() {
        return signers.size();
    }

    /** The signing-time attribute of SignerInfo index, or null if it has none. */
    public Date getSigningTime(final int index) {
        if (signers.get(index).getSignedAttributes() == null) {
            return null;
        }
        final Attribute attribute = signers.get(index).getSignedAttributes().get(CMSAttributes.signingTime);
        return (attribute == null) ? null : Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
    }

    /** Certificates given from outside that may be the signer's. */
    private final List<SecPKICertificate> addedSigners = new ArrayList<SecPKICertificate>();

    public int getSignatureCount() {
        return getSignerInfoCount();
    }

    /** A CMS signature has no name. */
    public String getSignatureName(final int index) {
        return null;
    }

    public void addSigner(final SecPKICertificate cert) {
        addedSigners.add(cert);
    }

    /** The certificate that SignerInfo index names, from the CMS or the added ones; null if neither has it. */
    public SecPKICertificate getSignerCertificate(final int index) throws ParseException {
        try {
            for (Object holder : signedData.getCertificates().getMatches(signers.get(index).getSID())) {
                return new SecPKICertificate(((X509CertificateHolder) holder).getEncoded());
            }
            for (SecPKICertificate cert : addedSigners) {
                if (signers.get(index).getSID().match(new X509CertificateHolder(cert.getEncoded()))) {
                    return cert;
                }
            }
            return null;
        } catch (IOException e) {
            throw new ParseException("Signer certificate cannot be read: " + e.getMessage(), 0);
        }
    }

    /** The digest algorithm of SignerInfo index. */
    public DigestAlgorithm getSignatureAlgorithm(final int index) throws ParseException {
        final String name = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(signers.get(index).getDigestAlgOID()));
        return DigestAlgorithmFactory.getInstance(name.replace("-", ""));
    }

    public boolean isContentIncluded() {
        return null != signedData.getSignedContent();
    }

    public byte[] getSignedContent(final int index) {
        return isContentIncluded() ? (byte[]) signedData.getSignedContent().getContent() : null;
    }

    /** Checks SignerInfo index over the content inside; adds notes 51 and 53, or 6039 and/or 6019. */
    public boolean verify(final int index, final Date algorithmDate, final boolean mustCheck, final boolean needTimestamp, final Vector notes)
            throws ParseException {
        return check(index, signers.get(index), notes);
    }

    /**
     * Checks SignerInfo index over detached data: the detached content, else the data of coveredData,
     * else the digest given or that of coveredData; adds the notes as verify does.
     *
     * @throws ServiceException if there is nothing to check the signature against.
     */
    boolean verifyData(final int index, final byte[] detachedContent, final CoveredData coveredData, final byte[] digest,
            final Date algorithmDate, final boolean mustCheck, final Vector notes) throws ServiceException, ParseException {
        final byte[] data = (null != detachedContent) ? detachedContent : (null == coveredData) ? null : coveredData.getData();
        final byte[] hash = (null != digest) ? digest : (null == coveredData) ? null : coveredData.getDigest();
        final CMSSignedData withData;
        try {
            if (null != data) {
                withData = new CMSSignedData(new CMSProcessableByteArray(data), signedData.getEncoded());
            } else if (null != hash) {
                withData = new CMSSignedData(Collections.singletonMap(signers.get(index).getDigestAlgorithmID().getAlgorithm(), hash),
                        signedData.getEncoded());
            } else {
                throw new ServiceException("Neither the signed data nor its digest is given.");
            }
        } catch (CMSException | IOException e) {
            throw new ServiceException("Signature cannot be read with its data: " + e.getMessage());
        }
        return check(index, new ArrayList<SignerInformation>(withData.getSignerInfos().getSigners()).get(index), notes);
    }

    private boolean check(final int index, final SignerInformation signer, final Vector notes) throws ParseException {
        final SecPKICertificate cert = getSignerCertificate(index);
        if (null == cert) {
            throw new ParseException("The signer certificate is missing.", 0);
        }
        boolean ok;
        try {
            final X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            ok = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(x509.getPublicKey()));
        } catch (CMSSignerDigestMismatchException e) {
            notes.add(new VerificationNote(6039));
            ok = false;
        } catch (Exception e) {
            Log.warning("CMS signature check failed: " + e.getMessage());
            ok = false;
        }
        notes.add(new VerificationNote(51, new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(signer.getDigestAlgorithmID(),
                signer.toASN1Structure().getDigestEncryptionAlgorithm())));
        notes.add(new VerificationNote(ok ? 53 : 6019));
        return ok;
    }

    public byte[] getEncodedSignature() throws IOException {
        return signedData.getEncoded();
    }

    /** The attribute certificates in the CMS whose holder is the certificate. */
    public Enumeration getSignerRoles(final SecPKICertificate cert, final int index) {
        final Vector<AttributeCertificate> roles = new Vector<AttributeCertificate>();
        for (Object holder : signedData.getAttributeCertificates().getMatches(null)) {
            try {
                final AttributeCertificate ac = new AttributeCertificate(((X509AttributeCertificateHolder) holder).getEncoded());
                if (cert.getSerialNumber().equals(ac.getHolderSerialNumber())) {
                    roles.add(ac);
                }
            } catch (IOException | ParseException e) {
                Log.logException(e);
            }
        }
        return roles.elements();
    }

    public String[] getSubFilters(final int index) {
        return null;
    }

    /** The SignedData encoded, or null if it cannot be. */
    public byte[] getSignatureData() {
        try {
            return signedData.getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    boolean hasCertificates() {
        return !signedData.getCertificates().getMatches(null).isEmpty();
    }
}
