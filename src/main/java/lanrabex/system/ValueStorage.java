package lanrabex.system;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Named values kept across restarts. Changes are seen at once and written by commit.
 */
public interface ValueStorage {

    @Nullable
    String getValue(@NonNull String key);

    @Nullable
    Long getLongValue(@NonNull String key, @Nullable Long defaultValue);

    @NonNull
    ValueStorage putValue(@NonNull String key, long value);

    @NonNull
    ValueStorage putValue(@NonNull String key, @Nullable String value);

    @NonNull
    ValueStorage removeValue(@NonNull String key);

    void commit();
}
