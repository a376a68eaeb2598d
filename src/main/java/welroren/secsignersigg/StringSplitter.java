package welroren.secsignersigg;

/**
 * Splitting, decoding and replacing text.
 */
class StringSplitter
{
    private StringSplitter()
    {
    }

    /* Replaces every occurrence of search in text.
     */
    static String replaceText(String text, String search, String replacement)
    {
        return text.replace(search, replacement);
    }

    /* Decodes bytes in the named character set and drops a leading byte order mark.
     */
    static String decodeText(byte[] data, String charset) throws java.text.ParseException
    {
        try
        {
            String text = new String(data, charset);
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new java.text.ParseException("Unknown character set " + charset, 0);
        }
    }

    /* Gives text ready for output: null becomes the empty string, characters stay as they are
     * (canonical XML does no Unicode normalisation).
     */
    static String normalize(String text)
    {
        return (null == text) ? "" : text;
    }

    /* Gives the display form of a field value: the trimmed text, or "---" for no value (null,
     * empty or blank).
     */
    static String formatValue(String value)
    {
        return (null == value || value.isBlank()) ? "---" : value.strip();
    }
}
