package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Arrays;

/**
 * The signature block of ISO/IEC 9796-2 scheme 1: header nibble 6 (total recovery) or 4
 * (partial recovery), recoverable message, hash, and the trailer BC or a two-byte trailer
 * ending in CC.
 */
class Iso9796Padding
{
    private Iso9796Padding()
    {
    }

    /* Returns the hash of hashLength bytes in front of the trailer. The block may lack the
     * leading zero byte of its modulus length.
     */
    static byte[] unpad(byte[] block, int hashLength) throws ParseException
    {
        int start = (block.length > 0 && block[0] == 0) ? 1 : 0;
        if (block.length - start < hashLength + 2)
            throw new ParseException("ISO 9796-2 block too short: " + block.length, 0);
        int header = (block[start] >> 4) & 0x0f;
        if (header != 6 && header != 4)
            throw new ParseException("ISO 9796-2 header nibble is " + header, start);
        int end = block.length - 1;
        if ((block[end] & 0xff) == 0xcc)
            end--;
        else if ((block[end] & 0xff) != 0xbc)
            throw new ParseException("ISO 9796-2 trailer is " + (block[end] & 0xff), end);
        if (end - hashLength <= start)
            throw new ParseException("ISO 9796-2 block too short for the hash", 0);
        return Arrays.copyOfRange(block, end - hashLength, end);
    }
}
