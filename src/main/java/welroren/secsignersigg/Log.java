package welroren.secsignersigg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging under the logger name
 * "welroren.secsignersigg".
 */
class Log
{
    private static final Logger LOGGER = Logger.getLogger("welroren.secsignersigg");

    Log()
    {
    }

    static void trace(String message)
    {
        LOGGER.finest(message);
    }

    static void debug(String message)
    {
        LOGGER.fine(message);
    }

    static void info(String message)
    {
        LOGGER.info(message);
    }

    /* A notable but normal condition, e.g. input that was repaired while reading.
     */
    static void notice(String message)
    {
        LOGGER.info(message);
    }

    static void warning(String message)
    {
        LOGGER.warning(message);
    }

    static void error(String message)
    {
        LOGGER.severe(message);
    }

    static void log(String message)
    {
        LOGGER.config(message);
    }

    /* Logs with a detail level: the higher the level, the finer the message
     * (up to 30 informational, 40 debug, above trace).
     */
    static void log(String message, int level)
    {
        LOGGER.log(level <= 30 ? Level.INFO : (level <= 40 ? Level.FINE : Level.FINEST), message);
    }

    static void logException(Throwable t)
    {
        LOGGER.log(Level.WARNING, String.valueOf(t), t);
    }

    static void logException(Throwable t, String message)
    {
        LOGGER.log(Level.WARNING, message, t);
    }
}
