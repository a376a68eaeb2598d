/*
 * Describes SHA-224 to DigestAlgorithm through fixed identifiers only, with no logic of its own.
 */
package welroren.secsignersigg;

/**
 * SHA-224.
 */
class Sha224Digest extends DigestAlgorithm
{
    Sha224Digest()
    {
        // Passes the name, null, the ASN.1 OID, then W3C URIs for the digest, RSA-SHA224 and
        // ECDSA-SHA224.
        super("SHA-224", null, "2.16.840.1.101.3.4.2.4", "http://www.w3.org/2001/04/xmldsig-more#sha224",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224");
    }
}
