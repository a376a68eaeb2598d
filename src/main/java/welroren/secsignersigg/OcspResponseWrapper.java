package welroren.secsignersigg;

import java.util.Date;
import java.util.Vector;

/**
 * An OCSP response for a verification. Reading responses is not written yet: every response is
 * refused, so a verification given one ends with status -2.
 */
class OcspResponseWrapper
{
    OcspResponseWrapper(byte[] response)
    {
        throw new UnsupportedOperationException("OCSP responses cannot be read yet.");
    }

    void setValidationDate(Date date)
    {
    }

    void setMessages(Vector<VerificationNote> messages)
    {
    }

    Object getBasicResponse()
    {
        return null;
    }

    boolean isNotValid()
    {
        return true;
    }

    Vector getLogMessages()
    {
        return null;
    }
}
