package lanrabex.utils;

/**
 * Log settings: debug and verbose lines are written only while debugEnabled is set.
 */
public final class LogConfig {

    public static volatile boolean debugEnabled = true;
}
