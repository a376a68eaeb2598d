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
}
