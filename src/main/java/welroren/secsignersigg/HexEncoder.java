package welroren.secsignersigg;

import java.util.HexFormat;

/**
 * Upper-case hex text of binary data.
 */
class HexEncoder
{
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private HexEncoder()
    {
    }

    static String toHex(byte[] data)
    {
        return HEX.formatHex(data);
    }

    static String toHex(byte[] data, int offset, int len)
    {
        return HEX.formatHex(data, offset, offset + len);
    }

    /* Each value as four hex digits, separated by spaces, e.g. "002F 0035".
     */
    static String toHex(int[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (int v : values)
            sb.append(sb.length() > 0 ? " " : "").append(HEX.toHexDigits((short) v));
        return sb.toString();
    }
}
