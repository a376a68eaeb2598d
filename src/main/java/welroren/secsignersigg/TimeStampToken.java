package welroren.secsignersigg;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

/**
 * An RFC 3161 time-stamp token. Reading and checking tokens is not written yet: every token is
 * refused, so a verification given one ends with status -2.
 */
class TimeStampToken
{
    TimeStampToken(InputStream in)
    {
        throw new UnsupportedOperationException("Time-stamp tokens cannot be read yet.");
    }

    AlgorithmIdentifier getHashAlgorithm()
    {
        return null;
    }

    boolean verify(byte[] data, byte[] digest, Date now, CertificateChainValidator validator, Vector log, Vector verifiedObjects,
        Vector<VerificationNote> notes, long toleranceSeconds, boolean noContainer)
    {
        return false;
    }

    SecPKICertificate getSignerCertificate()
    {
        return null;
    }

    Date getGenerationTime()
    {
        return null;
    }
}
