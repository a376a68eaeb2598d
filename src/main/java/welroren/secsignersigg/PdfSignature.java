package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.cms.CMSException;

/**
 * The signatures of a PDF document, one entry per signature dictionary in the order of
 * PdfDocument.getSignatures. Each entry's CMS is checked over the bytes its ByteRange covers.
 */
class PdfSignature extends CmsSignedData {
    private final AnnotationRef[] entries;
    /** The entry whose signer was looked up last; its CMS completes the signer's chain. */
    private int current;

    PdfSignature(final byte[] pdf) throws ParseException, CMSException {
        this(new PdfDocument(pdf).getSignatures());
    }

    private PdfSignature(final AnnotationRef[] entries) throws ParseException, CMSException {
        super(entries[entries.length - 1].getSignedData().getSignatureData());
        this.entries = entries;
        for (AnnotationRef entry : entries) {
            if (null != entry.getCertificate()) {
                entry.getSignedData().addSigner(new SecPKICertificate(entry.getCertificate()));
            }
        }
    }

    AnnotationRef getSignatureEntry(final int index) {
        return entries[index];
    }

    @Override
    public int getSignatureCount() {
        return entries.length;
    }

    /** The /Name of the signature dictionary, or null. */
    @Override
    public String getSignatureName(final int index) {
        final PdfObject name = entries[index].getDictionary().get("Name");
        return (name instanceof PdfString) ? ((PdfString) name).getString() : null;
    }

    /** The signing time of the CMS, else the /M entry. */
    @Override
    public Date getSigningTime(final int index) {
        final Date time = entries[index].getSignedData().getSigningTime(0);
        return (null == time) ? entries[index].getSigningTime() : time;
    }

    @Override
    public void addSigner(final SecPKICertificate cert) {
        for (AnnotationRef entry : entries) {
            entry.getSignedData().addSigner(cert);
        }
    }

    @Override
    public SecPKICertificate getSignerCertificate(final int index) throws ParseException {
        current = index;
        return entries[index].getSignedData().getSignerCertificate(0);
    }

    @Override
    public DigestAlgorithm getSignatureAlgorithm(final int index) throws ParseException {
        return entries[index].getSignedData().getSignatureAlgorithm(0);
    }

    /** Checks signature index over the bytes its ByteRange covers; the detached content given is not used. */
    @Override
    boolean verifyData(final int index, final byte[] detachedContent, final CoveredData coveredData, final byte[] digest,
            final Date algorithmDate, final boolean mustCheck, final Vector notes) throws ServiceException, ParseException {
        return entries[index].getSignedData().verifyData(0, entries[index].getSignedBytes(), null, null, algorithmDate, mustCheck, notes);
    }

    @Override
    public Enumeration getSignerRoles(final SecPKICertificate cert, final int index) {
        return entries[index].getSignedData().getSignerRoles(cert, 0);
    }

    @Override
    public String[] getSubFilters(final int index) {
        return (null == entries[index].getSubFilter()) ? new String[0] : new String[] {entries[index].getSubFilter()};
    }

    @Override
    public byte[] getSignatureData() {
        return entries[current].getSignedData().getSignatureData();
    }
}
