package welroren.secsignersigg;

/**
 * MD5, as TLS 1.0 and 1.1 use it beside SHA-1.
 */
class Md5Digest extends DigestAlgorithm
{
    Md5Digest()
    {
        super("MD5", null, "1.2.840.113549.2.5", null, null, null);
    }
}
