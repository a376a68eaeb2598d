package welroren.secsignersigg;

/**
 * Base64 as used in XML signatures.
 */
class Base64
{
    private Base64()
    {
    }

    /* Encodes data; with lineBreaks the text is cut into lines of 76 characters, each ended by LF alone.
     */
    static byte[] encode(byte[] data, boolean lineBreaks)
    {
        return (lineBreaks ? java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }) : java.util.Base64.getEncoder()).encode(data);
    }

    /* Decodes text, ignoring white space and line breaks in it.
     */
    static byte[] decode(String text)
    {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
