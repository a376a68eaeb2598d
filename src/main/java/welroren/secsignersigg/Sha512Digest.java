/*
 * Describes SHA-512 to DigestAlgorithm through fixed identifiers only, with no logic of its own.
 */
package welroren.secsignersigg;

/**
 * SHA-512.
 */
class Sha512Digest extends DigestAlgorithm
{
    Sha512Digest()
    {
        // Passes the name, null, the ASN.1 OID, then W3C URIs for the digest, RSA-SHA512 and
        // ECDSA-SHA512.
        super("SHA-512", null, "2.16.840.1.101.3.4.2.3", "http://www.w3.org/2001/04/xmlenc#sha512",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
    }
}
