package welroren.secsignersigg;

import java.util.Date;

/**
 * The dates until which a signature's hash algorithm and its key are held suitable; null where
 * no end is known.
 */
class ExpirationInfo
{
    private final Date algorithmExpiration;
    private final Date keyExpiration;

    ExpirationInfo(Date algorithmExpiration, Date keyExpiration)
    {
        this.algorithmExpiration = algorithmExpiration;
        this.keyExpiration = keyExpiration;
    }
}
