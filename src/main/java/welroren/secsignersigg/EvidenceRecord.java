package welroren.secsignersigg;

import java.util.Date;

/**
 * The result of checking one evidence record (EvidenceRecordParser.validate).
 */
class EvidenceRecord
{
    private final Date archiveTimestampDate;
    private final String errorMessage;

    /**
     * @param archiveTimestampDate  the time of the first archive time stamp of a valid record
     * @param errorMessage          why the record is not valid, or null if it is
     */
    EvidenceRecord(Date archiveTimestampDate, String errorMessage)
    {
        this.archiveTimestampDate = archiveTimestampDate;
        this.errorMessage = errorMessage;
    }

    boolean isValid()
    {
        return null == errorMessage;
    }

    Date getArchiveTimestampDate()
    {
        return archiveTimestampDate;
    }

    String getErrorMessage()
    {
        return errorMessage;
    }
}
