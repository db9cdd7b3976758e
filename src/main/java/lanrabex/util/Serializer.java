package lanrabex.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.json.JsonParser;

/**
 * Turns objects into JSON text and back (the library's Gson), for values kept in the events database.
 */
public final class Serializer {

    @NonNull
    public static String serialize(@Nullable Object object) {
        return JsonParser.GSON.toJson(object);
    }

    @Nullable
    public static <T> T deserialize(@Nullable String json, @NonNull Class<T> type) {
        return JsonParser.GSON.fromJson(json, type);
    }

    private Serializer() {
    }
}
