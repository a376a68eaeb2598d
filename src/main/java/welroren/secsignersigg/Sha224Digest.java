package welroren.secsignersigg;

/**
 * SHA-224.
 */
class Sha224Digest extends DigestAlgorithm
{
    Sha224Digest()
    {
        super("SHA-224", null, "http://www.w3.org/2001/04/xmldsig-more#sha224",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224");
    }
}
