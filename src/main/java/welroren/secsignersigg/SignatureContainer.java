package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A parsed signature file holding one or more signatures, addressed by index.
 */
interface SignatureContainer
{
    int getSignatureCount();

    Date getSigningTime(int index);

    SecPKICertificate getSignerCertificate(int index) throws ParseException;

    DigestAlgorithm getSignatureAlgorithm(int index) throws ParseException;

    /* Appends the notes of the check to notes.
     */
    boolean verify(int index, Date algorithmDate, boolean mustCheck, boolean needTimestamp, Vector notes) throws IOException, ParseException, VerificationException;

    /* The name of the signature, e.g. a PDF signature's /Name, or null.
     */
    String getSignatureName(int index);

    /* A certificate that may be the signer's, for signatures that do not carry it.
     */
    void addSigner(SecPKICertificate cert);

    /* True if the signed content is inside the container (attached CMS, XML).
     */
    boolean isContentIncluded();

    byte[] getSignedContent(int index);

    /* The container serialised again; throws if it cannot be.
     */
    byte[] getEncodedSignature() throws IOException;

    /* The attribute certificates (AttributeCertificate) of the signer, or null.
     */
    Enumeration getSignerRoles(SecPKICertificate cert, int index);

    /* The PDF /SubFilter names of the signature, or null for other formats.
     */
    String[] getSubFilters(int index);

    /* The CMS SignedData whose certificates may complete the signer's chain, or null.
     */
    byte[] getSignatureData();
}
