package ru.pelraro.lanrabex.api;

import androidx.annotation.Nullable;

/**
 * Hears the last user id and the time it was set; both are null before any was set.
 */
public interface UserIdListener {

    void onReceived(@Nullable String userId, @Nullable Long timestamp);
}
