package welroren.secpki.api;

import java.io.Serializable;

/**
 * The base of every SecPKI response: its status (a SecPKIStatus code) and the customer's id of the
 * request it answers.
 */
public class SecPKIResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int statusCode;
    private String customerRequestId;

    /** For decoding from a SOAP message. */
    protected SecPKIResponse() {
    }

    public SecPKIResponse(int statusCode, String customerRequestId) {
        this.statusCode = statusCode;
        this.customerRequestId = customerRequestId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getCustomerRequestId() {
        return customerRequestId;
    }
}
