package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hash over data given in pieces.
 */
class Hasher
{
    private final MessageDigest md;

    Hasher()
    {
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void update(byte[] data)
    {
        md.update(data);
    }

    void update(byte[] data, int offset, int len)
    {
        md.update(data, offset, len);
    }

    /* Finish the hash and return it; the hasher starts anew afterwards.
     */
    byte[] digest()
    {
        return md.digest();
    }
}
