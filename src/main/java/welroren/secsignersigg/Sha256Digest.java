/*
 * Describes SHA-256 to DigestAlgorithm through fixed identifiers only, with no logic of its own.
 */
package welroren.secsignersigg;

/**
 * SHA-256.
 */
class Sha256Digest extends DigestAlgorithm
{
    Sha256Digest()
    {
        // Passes the name, null, the ASN.1 OID, then W3C URIs for the digest, RSA-SHA256 and
        // ECDSA-SHA256.
        super("SHA-256", null, "2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
    }
}
