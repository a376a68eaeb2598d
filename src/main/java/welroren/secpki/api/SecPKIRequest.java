package welroren.secpki.api;

import java.io.Serializable;

/**
 * The base of every SecPKI request: the organisation it is sent for, by its short name, and the
 * caller's own id of the request.
 */
public abstract class SecPKIRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgShortName;
    private String customerRequestId;

    public String getOrgShortName() {
        return orgShortName;
    }

    public void setOrgShortName(String orgShortName) {
        this.orgShortName = orgShortName;
    }

    public String getCustomerRequestId() {
        return customerRequestId;
    }

    public void setCustomerRequestId(String customerRequestId) {
        this.customerRequestId = customerRequestId;
    }
}
