/*
 * Packs a bus message type and its arguments into an Android Message and unpacks them on the
 * receiving side. The type travels as the enum ordinal in what and is read back through the cached
 * values() array, so sender and receiver must use the same BusMessageType enum. Arguments go in
 * obj: a single argument is stored as itself, and several as the varargs array, which getArg
 * indexes.
 */
package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.utils.Logger;

/**
 * Builds bus messages and reads their type and arguments. One argument is kept as the message's
 * obj; several are kept as an Object[] in argument order.
 */
public final class MessageBusUtils {

    public enum LogLevel { NONE, EXTENDED }

    public enum TraceMode { NONE, EXTENDED }

    /**
     * Cached once because values() builds a new array on each call; extractType indexes it by
     * what, so a what outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public static final BusMessageType[] TYPES = BusMessageType.values();

    @NonNull
    public static Message createMessage(@NonNull BusMessageType type, @Nullable Object... args) {
        final Message message = Message.obtain();
        message.what = type.ordinal();
        // Example: createMessage(T, "a") stores "a", and createMessage(T, "a", 2) stores {"a", 2}.
        // With no arguments, obj is an empty array rather than null.
        message.obj = args == null ? null : args.length == 1 ? args[0] : args;
        return message;
    }

    @NonNull
    public static BusMessageType extractType(@NonNull Message message, @NonNull String tag) {
        return extractType(message, tag, LogLevel.NONE);
    }

    @NonNull
    public static BusMessageType extractType(@NonNull Message message, @NonNull String tag,
                                             @NonNull LogLevel level) {
        final BusMessageType type = TYPES[message.what];
        if (level == LogLevel.EXTENDED) {
            Logger.debug(tag, "handle %s (data = %s)", type, message.obj);
        }
        return type;
    }

    @NonNull
    public static BusMessageType extractMessageType(@NonNull Message message, @NonNull String tag,
                                                    @NonNull TraceMode mode) {
        return extractType(message, tag, mode == TraceMode.EXTENDED ? LogLevel.EXTENDED : LogLevel.NONE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getArg(@NonNull Message message, int index) {
        final Object obj = message.obj;
        if (obj instanceof Object[]) {
            return (T) ((Object[]) obj)[index];
        }
        // On a single-argument message only index 0 is valid and returns obj itself, even when obj
        // is null; any other index throws.
        if (index == 0) {
            return (T) obj;
        }
        throw new IllegalArgumentException("Message has no argument " + index);
    }

    public static <T> T getArg(@NonNull Message message) {
        return getSingleArg(message);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSingleArg(@NonNull Message message) {
        return (T) message.obj;
    }
}
