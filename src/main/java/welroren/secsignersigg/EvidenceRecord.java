package welroren.secsignersigg;

import java.util.Date;

/**
 * The result of checking one evidence record (see EvidenceRecordParser, not written yet).
 */
class EvidenceRecord
{
    private EvidenceRecord()
    {
    }

    boolean isValid()
    {
        return false;
    }

    Date getArchiveTimestampDate()
    {
        return null;
    }

    String getErrorMessage()
    {
        return "Evidence records cannot be checked yet.";
    }
}
