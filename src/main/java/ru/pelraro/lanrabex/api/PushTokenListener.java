package ru.pelraro.lanrabex.api;

import androidx.annotation.Nullable;

/**
 * Hears the push token, null while the platform gave none.
 */
public interface PushTokenListener {

    void onReceived(@Nullable String token);
}
