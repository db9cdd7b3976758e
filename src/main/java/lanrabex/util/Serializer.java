package lanrabex.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * Turns objects into JSON text and back (Gson), for values kept in the events database.
 */
public final class Serializer {

    private static final Gson GSON = new Gson();

    @NonNull
    public static String serialize(@Nullable Object object) {
        return GSON.toJson(object);
    }

    @Nullable
    public static <T> T deserialize(@Nullable String json, @NonNull Class<T> type) {
        return GSON.fromJson(json, type);
    }

    private Serializer() {
    }
}
