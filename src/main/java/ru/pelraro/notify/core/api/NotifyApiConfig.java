package ru.pelraro.notify.core.api;

import androidx.annotation.Nullable;

/**
 * Configuration of the notification API: the server URL the library's requests go to.
 */
public final class NotifyApiConfig {

    /**
     * Base URL of the notification server; null while none is configured.
     */
    @Nullable
    public final String serverUrl;

    public NotifyApiConfig(@Nullable String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * No server is configured by default: requests fail as not configured until one is set.
     */
    public static NotifyApiConfig defaultConfig() {
        return new NotifyApiConfig(null);
    }
}
