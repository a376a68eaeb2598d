package welroren.secsignersigg;

import java.security.MessageDigest;

/**
 * Searching and comparing byte arrays.
 */
class ByteSearch
{
    private ByteSearch()
    {
    }

    /* True if both arrays hold the same bytes; false if either is null. The time taken does
     * not depend on where the arrays differ.
     */
    static boolean contentEquals(byte[] a, byte[] b)
    {
        return null != a && null != b && MessageDigest.isEqual(a, b);
    }
}
