/*
 * Describes SHA-1 to DigestAlgorithm through fixed identifiers only, with no logic of its own.
 */
package welroren.secsignersigg;

/**
 * SHA-1.
 */
class Sha1Digest extends DigestAlgorithm
{
    Sha1Digest()
    {
        // Passes the name, null, the ASN.1 OID, then W3C URIs for the digest, RSA-SHA1 and
        // ECDSA-SHA1.
        super("SHA-1", null, "1.3.14.3.2.26", "http://www.w3.org/2000/09/xmldsig#sha1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
    }
}
