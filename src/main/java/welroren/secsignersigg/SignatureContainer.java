package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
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
}
