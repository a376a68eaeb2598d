/*
 * Describes SHA-384 to DigestAlgorithm through fixed identifiers only, with no logic of its own.
 */
package welroren.secsignersigg;

/**
 * SHA-384.
 */
class Sha384Digest extends DigestAlgorithm
{
    Sha384Digest()
    {
        // Passes the name, null, the ASN.1 OID, then W3C URIs for the digest, RSA-SHA384 and
        // ECDSA-SHA384.
        super("SHA-384", null, "2.16.840.1.101.3.4.2.2", "http://www.w3.org/2001/04/xmldsig-more#sha384",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
    }
}
