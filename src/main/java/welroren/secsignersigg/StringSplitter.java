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

    /* True for a document that carries CMS signatures, i.e. a PDF: "%PDF-" within its first
     * 1024 bytes, and no DER SEQUENCE (a CMS over a PDF) at its start.
     */
    static boolean isCms(byte[] data)
    {
        String head = new String(data, 0, Math.min(data.length, 1024), java.nio.charset.StandardCharsets.ISO_8859_1);
        return data.length > 0 && data[0] != 0x30 && head.contains("%PDF-");
    }

    /* True if the data, decoded in the given character set (UTF-8 if null), starts with markup
     * after an optional byte order mark and white space.
     */
    static boolean isXml(byte[] data, String charset)
    {
        String text = new String(data, 0, Math.min(data.length, 1024),
            java.nio.charset.Charset.forName(null == charset ? "UTF-8" : charset));
        return text.replace("\uFEFF", "").trim().startsWith("<");
    }

    /* Escapes the characters that HTML text must not hold as they are.
     */
    static String escapeHtml(String text)
    {
        return escapeXml(text, true);
    }

    /* Escapes &, < and > for XML text; with quotes also " and ' (for attribute values).
     */
    static String escapeXml(String text, boolean quotes)
    {
        String s = XmlTextNode.escape(text, false);
        return quotes ? s.replace("\"", "&quot;").replace("'", "&#39;") : s;
    }
}
