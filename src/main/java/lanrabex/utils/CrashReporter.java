package lanrabex.utils;

/**
 * Holds the callback that hears of the library's unhandled exceptions; the core sets it.
 */
public final class CrashReporter {

    public interface Listener {
        void onUnhandledException(Throwable throwable);
    }

    public static volatile Listener listener;
}
