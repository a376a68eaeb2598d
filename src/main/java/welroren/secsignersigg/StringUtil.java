package welroren.secsignersigg;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Text helpers.
 */
final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Returns the localized text of a named key in the library's catalogue (messages.properties
     * and its locale variants).
     *
     * @param key         The key, e.g. "curEUR".
     * @param defaultText The text if the catalogue has none for the key.
     * @return The text.
     */
    static String format(String key, String defaultText)
    {
        try
        {
            return ResourceBundle.getBundle("welroren.secsignersigg.messages").getString(key);
        }
        catch (MissingResourceException e)
        {
            return defaultText;
        }
    }
}
