package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * An ASN.1 UTCTime or GeneralizedTime.
 */
class Asn1Time extends Asn1Object
{
    /**
     * The time as written, e.g. "20240101120000Z".
     */
    private String text;

    @Override
    void decode()
        throws ParseException
    {
        text = new String(getContents(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the time.
     *
     * @return The time.
     * @exception ParseException if the text is no valid time.
     */
    public Date getDate()
        throws ParseException
    {
        try
        {
            return tagNumber == 23 ? new ASN1UTCTime(text).getAdjustedDate() : new ASN1GeneralizedTime(text).getDate();
        }
        catch (IllegalArgumentException e)
        {
            throw new ParseException("ASN.1: bad time " + text, (int)offset);
        }
    }

    /**
     * Returns the time as written.
     */
    @Override
    public String toString()
    {
        return text;
    }
}
