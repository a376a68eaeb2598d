package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The library's texts, looked up by number in the catalogue messages.properties beside this
 * class. Texts with arguments use the {0}, {1}, ... placeholders of MessageFormat.
 */
class Messages
{
    private static final Properties TEXTS = new Properties();

    static
    {
        try (InputStream in = Messages.class.getResourceAsStream("messages.properties"))
        {
            if (null != in)
                TEXTS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Log.logException(e, "Cannot read the message catalogue");
        }
    }

    private Messages()
    {
    }

    /* The text of the code, or "[code]" if the catalogue has none.
     */
    static String getText(int code)
    {
        return TEXTS.getProperty(Integer.toString(code), "[" + code + "]");
    }

    static String format(int code, Object... args)
    {
        return MessageFormat.format(getText(code), args);
    }
}
