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

    /* Splits text at any of the delimiters, dropping empty parts.
     */
    static String[] split(String text, char[] delimiters)
    {
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(text, new String(delimiters));
        String[] parts = new String[tokens.countTokens()];
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = tokens.nextToken();
        }
        return parts;
    }

    /* Gives the display form of a field value: the trimmed text, or "---" for no value (null,
     * empty or blank).
     */
    static String formatValue(String value)
    {
        return (null == value || value.isBlank()) ? "---" : value.strip();
    }
}
