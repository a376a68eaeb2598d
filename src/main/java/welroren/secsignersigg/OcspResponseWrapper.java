package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

import welroren.secpki.types.SecPKIStatus;

/**
 * An OCSP response (RFC 6960) for a verification, read through BouncyCastle; OcspChecker
 * evaluates it and writes its notes and log lines here.
 */
class OcspResponseWrapper
{
    private final byte[] response;
    private Date validationDate;
    private Vector<VerificationNote> messages = new Vector<VerificationNote>();
    private final Vector logMessages = new Vector();
    private boolean notValid;

    /**
     * @param response  the DER OCSPResponse; it is read by getBasicResponse
     */
    OcspResponseWrapper(byte[] response)
    {
        this.response = response;
    }

    /* The time the certificate status is asked for (the signing time): a revocation after it
     * does not count.
     */
    void setValidationDate(Date date)
    {
        validationDate = date;
    }

    Date getValidationDate()
    {
        return validationDate;
    }

    /* Where the notes of the check go.
     */
    void setMessages(Vector<VerificationNote> messages)
    {
        this.messages = messages;
    }

    Vector<VerificationNote> getMessages()
    {
        return messages;
    }

    /**
     * The basic response inside.
     *
     * @throws SecPKIException if the response cannot be read or its status is not successful
     *                         (marks the response not valid and adds note 5005)
     */
    BasicOCSPResp getBasicResponse() throws SecPKIException
    {
        try
        {
            OCSPResp resp = new OCSPResp(response);
            if (OCSPResp.SUCCESSFUL != resp.getStatus())
                throw new OCSPException("response status " + resp.getStatus());
            Object basic = resp.getResponseObject();
            if (basic instanceof BasicOCSPResp)
                return (BasicOCSPResp) basic;
            throw new OCSPException("no basic response");
        }
        catch (IOException | OCSPException | RuntimeException e)
        {
            throw setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_NOT_PARSABLE, "The OCSP response cannot be read: " + e.getMessage());
        }
    }

    /* Marks the response not valid with note 5005 and a log line; gives the exception to throw.
     */
    SecPKIException setNotValid(int errorCode, String reason)
    {
        notValid = true;
        messages.add(new VerificationNote(5005, reason));
        logMessages.add(reason);
        return new SecPKIException(errorCode, reason);
    }

    /* True if the response could not be read or trusted.
     */
    boolean isNotValid()
    {
        return notValid;
    }

    Vector getLogMessages()
    {
        return logMessages;
    }
}
