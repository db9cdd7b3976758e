package lanrabex.logging;

import android.util.Pair;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.utils.Logger;
import lanrabex.wiring.NotifyCore;

/**
 * Logs an error the library survived and, once the core runs, posts it on the bus as
 * API_INTERNAL_SILENT_EXCEPTION with the current thread.
 */
public final class ErrorReporter {

    public static void report(String tag, String message, Throwable error) {
        Logger.error(tag, error, message);
        post(error);
    }

    public static void report(String tag, Throwable error, String format, Object... args) {
        Logger.error(tag, error, format, args);
        post(error);
    }

    public static void post(Throwable error) {
        final NotifyCore core = NotifyCore.instance;
        if (core != null) {
            core.getBus().post(MessageBusUtils.createMessage(BusMessageType.API_INTERNAL_SILENT_EXCEPTION,
                    new Pair<Thread, Throwable>(Thread.currentThread(), error)));
        }
    }
}
