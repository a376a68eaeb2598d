package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The RSA key-size policy: moduli under 1900 bits were suitable until the end of 2016, under 3000
 * bits until the end of 2025; longer ones have no known end.
 */
class DefaultAlgorithmValidator implements DigestAlgorithmValidator
{
    public String getName()
    {
        return "RSA";
    }

    public void checkValidity(Date at, int keyBits, int ecBits, boolean longTerm, Vector<VerificationNote> out)
    {
        addNoteIfExpired(getKeyExpiration(keyBits, ecBits), at, 6044, keyBits + " bit", out);
    }

    public Date getKeyExpiration(int keyBits, int ecBits)
    {
        return (keyBits < 1900) ? endOf(2016) : (keyBits < 3000) ? endOf(2025) : null;
    }

    /* The last moment of the year, UTC.
     */
    static Date endOf(int year)
    {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year + 1, 0, 1);
        return new Date(c.getTimeInMillis() - 1);
    }

    /* Adds note code (value: what) if expiry lies before the date at (null: now).
     */
    static void addNoteIfExpired(Date expiry, Date at, int code, String what, Vector<VerificationNote> out)
    {
        if (null != expiry && expiry.before(null == at ? new Date() : at))
            out.add(new VerificationNote(code, what));
    }
}
