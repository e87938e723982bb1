package app.util;

import android.util.Log;

/**
 * App log.
 */
@SuppressWarnings("CheckStyle")
public abstract class AppLog {

    /**
     * Log debug.
     *
     * @param tag     tag
     * @param method  method
     * @param message message
     */
    public static void logDebug(String tag, String method, String message) {
        // Level tags are right-aligned to 11 characters, the length of "App-Warning", so the
        // levels line up. Tag and method are left-aligned in 25 and 30 characters, and longer
        // values are not cut.
        Log.d(String.format("%11s", "App-Debug"), String.format("%-25s - %-30s - %3$s", tag, method, message));
    }

    /**
     * Log exception.
     *
     * @param tag     tag
     * @param method  method
     * @param exception exception whose message is logged
     */
    public static void logException(String tag, String method, Exception exception) {
        // Logs only the exception's message, not its stack trace; a null message prints as "null".
        Log.e(String.format("%11s", "App-Error"), String.format("%-25s - %-30s - %3$s", tag, method, exception.getMessage()));
    }

    /**
     * Log error.
     *
     * @param tag     tag
     * @param method  method
     * @param message message
     */
    public static void logError(String tag, String method, String message) {
        Log.e(String.format("%11s", "App-Error"), String.format("%-25s - %-30s - %3$s", tag, method, message));
    }

    /**
     * Log info.
     *
     * @param tag     tag
     * @param method  method
     * @param message message
     */
    public static void logInfo(String tag, String method, Object message) {
        Log.i(String.format("%11s", "App-Info"), String.format("%-25s - %-30s - %3$s", tag, method, message));
    }

    /**
     * Log warning.
     *
     * @param tag     tag
     * @param method  method
     * @param message message
     */
    public static void logWarning(String tag, String method, String message) {
        Log.w(String.format("%11s", "App-Warning"), String.format("%-25s - %-30s - %3$s", tag, method, message));
    }
}
