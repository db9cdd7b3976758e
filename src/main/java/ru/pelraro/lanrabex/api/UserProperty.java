package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A property of the app's user, sent as a property event.
 */
public final class UserProperty {

    @NonNull
    public final String key;
    @Nullable
    public final Object value;

    public UserProperty(@NonNull String key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }
}
