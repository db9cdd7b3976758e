package lanrabex.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Reads and writes the library's JSON with Gson.
 */
public final class JsonParser {

    public static final Gson GSON = new Gson();

    /**
     * Empty or null text is an error too, so the result is never null.
     */
    @NonNull
    public static <T> T parse(@Nullable String json, @NonNull Class<T> type) throws JsonParseException {
        final T result;
        try {
            result = GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            throw new JsonParseException("Failed to parse " + type.getSimpleName(), e);
        }
        if (result == null) {
            throw new JsonParseException("No " + type.getSimpleName() + " in empty json");
        }
        return result;
    }

    @NonNull
    public static String toJson(@Nullable Object value) {
        return GSON.toJson(value);
    }
}
