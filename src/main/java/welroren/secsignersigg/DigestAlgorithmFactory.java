package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Creates a hash algorithm from its short name.
 */
class DigestAlgorithmFactory
{
    private DigestAlgorithmFactory()
    {
    }

    /**
     * @param name "sha1", "sha224", "sha256", "sha384", "sha512" or "ripemd160".
     * @exception ParseException for another name.
     */
    static DigestAlgorithm getInstance(String name) throws ParseException
    {
        switch (name.toLowerCase())
        {
            case "sha1": return new Sha1Digest();
            case "sha224": return new Sha224Digest();
            case "sha256": return new Sha256Digest();
            case "sha384": return new Sha384Digest();
            case "sha512": return new Sha512Digest();
            case "ripemd160": return new Ripemd160Digest();
            default: throw new ParseException("Unknown digest algorithm " + name, 0);
        }
    }
}
