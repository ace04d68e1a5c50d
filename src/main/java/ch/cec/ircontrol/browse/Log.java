/*
 * Static entry points that forward a message and a LogCategory to Logger. Which Logger method each
 * one uses is fixed here and does not follow its name: logVerbose goes to info, logWarning to
 * system, logError to warning and logToFile to fatal. Only logThrowable and logToFile pass a
 * Throwable; logWithoutThrowable passes null.
 */
package ch.cec.ircontrol.browse;

import java.io.FileWriter;

public class Log
{
    private static String[] logLevels = { "DEBUG", "INFO", "WARNING", "ERROR", "FATAL", "SYSTEM" };
    private static FileWriter logWriter;
    /**
     * No method in this class assigns it, so isEnabled reports false.
     */
    private static boolean enabled = false;

    /**
     * If close throws, the exception is swallowed and logWriter keeps its old reference.
     */
    public static void closeLog()
    {
        try {
            if (logWriter != null) {
                logWriter.close();
                logWriter = null;
            }
        } catch (Exception e) {
            // NOOP
        }
    }

    public static void log(String message, LogCategory category)
    {
        Logger.debug(message, category);
    }

    public static void logThrowable(String message, LogCategory category, Throwable e)
    {
        Logger.error(message, category, e);
    }

    public static void logWithoutThrowable(String message, LogCategory category)
    {
        Logger.error(message, category, null);
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void logVerbose(String message, LogCategory category)
    {
        Logger.info(message, category);
    }

    public static void logWarning(String message, LogCategory category)
    {
        Logger.system(message, category);
    }

    public static void logError(String message, LogCategory category)
    {
        Logger.warning(message, category);
    }

    public static void logToFile(String message, LogCategory category, Throwable throwable)
    {
        Logger.fatal(message, category, throwable);
    }
}
