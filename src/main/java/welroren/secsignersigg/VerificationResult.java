package welroren.secsignersigg;

import java.util.Vector;

/**
 * The outcome of SignatureVerifier.verifySignature: the status, the log, the objects checked, the
 * report notes, the OCSP response, the certificate class and the details of a failure.
 */
class VerificationResult
{
    private final int status;
    private final Vector logMessages;
    private final Vector verifiedObjects;
    private final Vector<VerificationNote> report;
    private final OcspResponseWrapper ocspResponse;
    private final Integer certificateClass;
    private final String exceptionDetails;

    VerificationResult(int status, Vector logMessages, Vector verifiedObjects, Vector<VerificationNote> report,
        OcspResponseWrapper ocspResponse, Integer certificateClass, String exceptionDetails)
    {
        this.status = status;
        this.logMessages = logMessages;
        this.verifiedObjects = verifiedObjects;
        this.report = report;
        this.ocspResponse = ocspResponse;
        this.certificateClass = certificateClass;
        this.exceptionDetails = exceptionDetails;
    }

    /* 1 for a valid signature; the other values are listed in SignatureVerifier.
     */
    int getStatus()
    {
        return status;
    }

    Vector getLogMessages()
    {
        return logMessages;
    }

    Vector getVerifiedObjects()
    {
        return verifiedObjects;
    }

    Vector<VerificationNote> getReport()
    {
        return report;
    }

    OcspResponseWrapper getOcspResponse()
    {
        return ocspResponse;
    }

    Integer getCertificateClass()
    {
        return certificateClass;
    }

    String getExceptionDetails()
    {
        return exceptionDetails;
    }
}
