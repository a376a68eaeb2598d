package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trusted CA certificates, each with the class of the certificates it issues.
 */
class TrustStore
{
    private final List<SecPKICertificate> certificates = new ArrayList<SecPKICertificate>();
    private final Map<IssuerKey, Integer> classes = new HashMap<IssuerKey, Integer>();

    /* Trusts the CA; the certificates it issues get the class certificateClass.
     */
    void addCertificate(SecPKICertificate ca, int certificateClass)
    {
        certificates.add(ca);
        classes.put(new IssuerKey(ca.getSubject(), null), certificateClass);
    }

    List<SecPKICertificate> getCertificates()
    {
        return certificates;
    }

    /* The class of certificates from the issuer, or null for an issuer not in the store.
     */
    Integer getCertificateClass(IssuerKey issuer)
    {
        return classes.get(issuer);
    }
}
