package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * A CMS (PKCS #7) SignedData structure, read through BouncyCastle.
 */
class CmsSignedData {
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
    Date getSigningTime(final int index) {
        if (signers.get(index).getSignedAttributes() == null) {
            return null;
        }
        final Attribute attribute = signers.get(index).getSignedAttributes().get(CMSAttributes.signingTime);
        return (attribute == null) ? null : Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
    }
}
