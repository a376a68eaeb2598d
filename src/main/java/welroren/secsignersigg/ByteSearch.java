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

    /* Strips the leading zero bytes of an unsigned big-endian integer, so that signed and
     * unsigned encodings of one value compare equal. Zero stays one zero byte.
     */
    static byte[] normalize(byte[] value)
    {
        int i = 0;
        while (i < value.length - 1 && value[i] == 0)
            i++;
        return java.util.Arrays.copyOfRange(value, i, value.length);
    }

    /* True if needle occurs in haystack; false if either is null.
     */
    static boolean contains(byte[] haystack, byte[] needle)
    {
        return null != haystack && null != needle && ByteArrayUtil.indexOf(needle, haystack) >= 0;
    }

    /* Inserts the elements of src into dst at index, in their order.
     */
    static void insertAll(java.util.Vector src, java.util.Vector dst, int index)
    {
        dst.addAll(index, src);
    }

    /* Appends the elements of src to dst.
     */
    static void appendAll(java.util.Vector src, java.util.Vector dst)
    {
        dst.addAll(src);
    }
}
