package welroren.secsignersigg;

/**
 * SHA-512.
 */
class Sha512Digest extends DigestAlgorithm
{
    Sha512Digest()
    {
        super("SHA-512", null, "http://www.w3.org/2001/04/xmlenc#sha512",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
    }
}
