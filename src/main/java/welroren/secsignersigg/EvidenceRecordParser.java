package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.tsp.ArchiveTimeStamp;
import org.bouncycastle.asn1.tsp.ArchiveTimeStampChain;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;
import org.bouncycastle.tsp.ers.ERSException;

/**
 * Reads an RFC 4998 evidence record through BouncyCastle and checks it.
 */
class EvidenceRecordParser
{
    private final DigestCalculatorProvider digests;
    private final ERSEvidenceRecord record;

    EvidenceRecordParser(InputStream in) throws OperatorCreationException, TSPException, ERSException, IOException
    {
        digests = new JcaDigestCalculatorProviderBuilder().build();
        record = new ERSEvidenceRecord(in, digests);
    }

    /**
     * Checks each record over the signature, or over the data if there is no signature: the first
     * archive time stamp must hold the hash of it, the archive time stamps must be intact, the
     * last one signed by its TSA, whose chain must be valid at that time. Adds, per valid record,
     * the TSA chain notes and note 1019 (the time of the first archive time stamp).
     *
     * @param signatureIndex  not used: a record covers the whole signature; flags likewise
     * @return  one result per record, in their order; null if there is neither signature nor data
     */
    static EvidenceRecord[] validate(EvidenceRecordParser[] parsers, byte[] signedData, int signatureIndex, Object unused1,
        byte[] data, Object unused2, Object unused3, CertificateChainValidator validator, int flags, Vector<VerificationNote> notes)
    {
        byte[] covered = (null != signedData) ? signedData : data;
        if (null == covered)
            return null;
        EvidenceRecord[] results = new EvidenceRecord[parsers.length];
        for (int i = 0; i < parsers.length; i++)
            results[i] = parsers[i].check(covered, validator, notes);
        return results;
    }

    private EvidenceRecord check(byte[] covered, CertificateChainValidator validator, Vector<VerificationNote> notes)
    {
        try
        {
            ArchiveTimeStampChain[] chains = record.toASN1Structure().getArchiveTimeStampSequence().getArchiveTimeStampChains();
            ArchiveTimeStamp[] last = chains[chains.length - 1].getArchiveTimestamps();
            Date first = new ERSArchiveTimeStamp(chains[0].getArchiveTimestamps()[0], digests).getGenTime();
            record.validatePresent(new ERSByteData(covered), new Date());
            X509CertificateHolder tsa = record.getSigningCertificate();
            if (null == tsa)
                return new EvidenceRecord(null, "The archive time stamp holds no TSA certificate.");
            record.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
            Vector log = new Vector();
            validator.setSignatureData(last[last.length - 1].getTimeStamp().getEncoded());
            if (1 != validator.validate(new SecPKICertificate(tsa.getEncoded()), new ERSArchiveTimeStamp(last[last.length - 1], digests).getGenTime(), log,
                new Vector(), new Vector(), notes, false, false, false, null))
                return new EvidenceRecord(null, log.toString());
            notes.add(new VerificationNote(1019, first));
            return new EvidenceRecord(first, null);
        }
        catch (Exception e)
        {
            return new EvidenceRecord(null, e.toString());
        }
    }
}
