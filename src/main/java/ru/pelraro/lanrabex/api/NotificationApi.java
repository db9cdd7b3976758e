/*
 * Declares the library's public surface: collectEvent overloads that combine a key with an
 * optional value, string extras and a dropAfterTry flag, batch forms, property setters, user id
 * and device id tracking, and getters that answer through listeners. The Bundle, parameter-map and
 * object-map event forms are kept but deprecated.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import lanrabex.debug.NotifyManagerDebug;
import lanrabex.download.NotifyDownloadManager;

/**
 * The library's public API: analytics events and properties, user data and the push token.
 * Obtained with {@link NotificationFactory#getInstance}.
 */
public interface NotificationApi extends UserPropertyApi {

    void collectEvent(@NonNull String key);

    void collectEvent(@NonNull String key, boolean dropAfterTry);

    void collectEvent(@NonNull String key, @NonNull Map<String, String> extras);

    void collectEvent(@NonNull String key, @NonNull Map<String, String> extras, boolean dropAfterTry);

    void collectEvent(@NonNull String key, @NonNull Object value);

    void collectEvent(@NonNull String key, @NonNull Object value, boolean dropAfterTry);

    @Deprecated
    void collectEvent(@NonNull String key, @NonNull Bundle extra);

    @Deprecated
    void collectEvent(@NonNull String key, @NonNull Bundle extra, boolean dropAfterTry);

    @Deprecated
    void collectEventParams(@NonNull String key, @NonNull Map<String, String> parameters);

    @Deprecated
    void collectEventParams(@NonNull String key, @NonNull Map<String, String> parameters, boolean dropAfterTry);

    void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> extras);

    void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> extras, boolean dropAfterTry);

    @Deprecated
    void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> properties);

    @Deprecated
    void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> properties, boolean dropAfterTry);

    void collectEventBatch(@NonNull Map<String, Object> batchParams);

    void collectEventBatch(@NonNull Map<String, Object> batchParams, boolean dropAfterTry);

    /**
     * Unlike the event overloads, the value here may be null.
     */
    void setProperty(@NonNull String key, @Nullable Object value);

    void setPropertyObjects(@NonNull String key, @NonNull Map<String, Object> properties);

    void setPropertyBatch(@NonNull Map<String, Object> batchParams);

    void setPropertyParams(@NonNull String key, @NonNull Map<String, String> params);

    /**
     * With dropAfterTry the call returns once the id is stored.
     */
    void setUserId(@Nullable String userId, boolean dropAfterTry);

    /**
     * Answers through the listener instead of returning; UserIdListener receives null for both the
     * id and its time before any id was set.
     */
    void getLastUserId(@Nullable UserIdListener listener);

    /**
     * Returns its result directly, unlike the listener-based getters.
     */
    String getInstanceId();

    NotifyDownloadManager getNotifyDownloadManager();

    /**
     * The token arrives through the listener and may be null while the platform gave none.
     */
    void getPushToken(@Nullable PushTokenListener listener);

    void allowDeviceIdTracking(boolean allowDeviceIdTracking, boolean dropAfterTry);

    void setTrackingNameMap(Map<Class, String> trackingNameMap);

    NotifyManagerDebug getNotifyManagerDebug();

    /**
     * Results come through the listener; StoredEventListenerAdapter forwards a storage query's
     * events to such a listener, or null when the query fails.
     */
    void queryStoredEvents(@NonNull StoredEventListener listener);
}
