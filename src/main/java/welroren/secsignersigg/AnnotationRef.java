package welroren.secsignersigg;

import java.util.Date;

/**
 * A signature found in a PDF: the revision it signs, the signed bytes, the CMS and its
 * signature dictionary.
 */
class AnnotationRef {
    private final byte[] revisionBytes;
    private final byte[] signedBytes;
    private final CmsSignedData signedData;
    private final byte[] cmsBytes;
    private final byte[] certificate;
    private final int objectNumber;
    private final Date signingTime;
    private final String subFilter;
    private final PdfDictionary dictionary;
    private final boolean coversWholeFile;

    AnnotationRef(final byte[] revisionBytes, final byte[] signedBytes, final CmsSignedData signedData, final byte[] cmsBytes,
            final byte[] certificate, final int objectNumber, final Date signingTime, final String subFilter,
            final PdfDictionary dictionary, final boolean coversWholeFile) {
        this.revisionBytes = revisionBytes;
        this.signedBytes = signedBytes;
        this.signedData = signedData;
        this.cmsBytes = cmsBytes;
        this.certificate = certificate;
        this.objectNumber = objectNumber;
        this.signingTime = signingTime;
        this.subFilter = subFilter;
        this.dictionary = dictionary;
        this.coversWholeFile = coversWholeFile;
    }

    /** The signature dictionary. */
    PdfDictionary getDictionary() {
        return dictionary;
    }

    Date getSigningTime() {
        return signingTime;
    }

    /** The bytes the ByteRange covers. */
    byte[] getSignedBytes() {
        return signedBytes;
    }

    CmsSignedData getSignedData() {
        return signedData;
    }

    /** The /Cert entry, or null. */
    byte[] getCertificate() {
        return certificate;
    }

    String getSubFilter() {
        return subFilter;
    }

    /** True if the CMS or the /Cert entry carries a certificate. */
    boolean hasCertificates() {
        return null != certificate || signedData.hasCertificates();
    }
}
