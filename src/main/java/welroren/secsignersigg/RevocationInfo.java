package welroren.secsignersigg;

import java.util.Date;

/**
 * The revocation status of a certificate as a CRL tells it.
 */
class RevocationInfo
{
    private final Date revocationDate;
    private final Date validationTime;

    /**
     * @param revocationDate  when the certificate was revoked, or null if it is not
     * @param validationTime  the time the status holds for (the CRL's thisUpdate)
     */
    RevocationInfo(Date revocationDate, Date validationTime)
    {
        this.revocationDate = revocationDate;
        this.validationTime = validationTime;
    }

    Date getRevocationDate()
    {
        return revocationDate;
    }

    Date getValidationTime()
    {
        return validationTime;
    }
}
