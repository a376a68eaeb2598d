package welroren.secsignersigg;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an RFC 4998 evidence record. Not written yet: every record is refused, so a verification
 * given records reports them as not valid (note 6028).
 */
class EvidenceRecordParser
{
    EvidenceRecordParser(InputStream in)
    {
        throw new UnsupportedOperationException("Evidence records cannot be read yet.");
    }

    static EvidenceRecord[] validate(EvidenceRecordParser[] parsers, byte[] signedData, int signatureIndex, Object unused1,
        byte[] data, Object unused2, Object unused3, CertificateChainValidator validator, int flags, Vector<VerificationNote> notes)
    {
        return null;
    }
}
