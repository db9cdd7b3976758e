/*
 * Every level method passes through print. print drops debug and verbose lines while
 * LogConfig.debugEnabled is off, and formats the text with Locale.US. It appends the stack trace
 * of an explicit or trailing Throwable, then writes the line through android.util.Log.
 */
package lanrabex.utils;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The library's log. Messages are format strings with their arguments; a Throwable given as the
 * last argument is logged with its stack trace.
 */
public final class Logger {

    public static void print(int priority, String tag, Throwable error, String format, Object... args) {
        // Only Log.VERBOSE and Log.DEBUG are below Log.INFO, so only those two levels are
        // filtered; info, warn and error lines are always written.
        if (priority < Log.INFO && !LogConfig.debugEnabled) {
            return;
        }
        String text = String.valueOf(format);
        if (args != null && args.length > 0) {
            // An explicit error takes precedence. Otherwise a trailing Throwable is used, and it
            // stays in args, where String.format ignores it when the format has no specifier left
            // for it.
            if (error == null && args[args.length - 1] instanceof Throwable) {
                error = (Throwable) args[args.length - 1];
            }
            try {
                // A format that does not fit its arguments, such as "%d" with a String, throws
                // IllegalFormatException, and then the raw format text is logged.
                text = String.format(Locale.US, text, args);
            } catch (IllegalFormatException ignored) {
                // the text is logged as given
            }
        }
        Log.println(priority, tag, error == null ? text : text + "\n" + Log.getStackTraceString(error));
    }

    public static void verbose(String tag, String format, Object... args) {
        print(Log.VERBOSE, tag, null, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, null, format, args);
    }

    public static void debug(String tag, Throwable error, String format, Object... args) {
        print(Log.DEBUG, tag, error, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        print(Log.INFO, tag, null, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        print(Log.WARN, tag, null, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        print(Log.ERROR, tag, null, format, args);
    }

    public static void error(String tag, Throwable error, String format, Object... args) {
        print(Log.ERROR, tag, error, format, args);
    }
}
