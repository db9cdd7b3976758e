package ru.pelraro.lanrabex.api;

import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.MessageHandler;
import lanrabex.json.JsonParser;
import lanrabex.system.ValueStorage;
import lanrabex.utils.Logger;
import lanrabex.wiring.Initializer;
import lanrabex.wiring.SettingsBase;

/**
 * The API's stored settings: the user id with its time, device id tracking, and the server's
 * settings from a push's server_info (feature switches, upload interval, server time).
 */
public final class NotifyApiSettings extends SettingsBase implements Initializer, MessageHandler {

    /**
     * The server_info JSON of a push: {"time": ms, "upload_interval": ms, "features": {name: on}}.
     */
    public static final class ServerInfo {
        public Long time;
        public Long upload_interval;
        public Map<String, Boolean> features;
    }

    public final EventBus bus;

    public NotifyApiSettings(@NonNull ValueStorage store, @NonNull EventBus bus) {
        super(store);
        this.bus = bus;
    }

    @Override
    public void initialize() {
        bus.register(Collections.singletonList(BusMessageType.GCM_SERVER_INFO_RECEIVED), this);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (MessageBusUtils.extractType(message, "NotifyApiSettings") != BusMessageType.GCM_SERVER_INFO_RECEIVED) {
            return false;
        }
        final long now = System.currentTimeMillis();
        try {
            final ServerInfo info = JsonParser.parse(MessageBusUtils.getArg(message, 1), ServerInfo.class);
            if (info.time != null) {
                store.putValue("server_time_offset", info.time - now);
            }
            if (info.upload_interval != null) {
                store.putValue("upload_interval", info.upload_interval);
            }
            if (info.features != null) {
                for (Map.Entry<String, Boolean> feature : info.features.entrySet()) {
                    putBoolean("feature_" + feature.getKey(), feature.getValue());
                }
            }
            store.commit();
        } catch (Exception e) {
            Logger.error("NotifyApiSettings", "Failed to read server info", e);
        }
        return true;
    }

    /**
     * A feature the server did not name is on.
     */
    public boolean isFeatureEnabled(@NonNull String name) {
        return !"0".equals(store.getValue("feature_" + name));
    }

    @Nullable
    public Long getUploadEventsTimeout() {
        return store.getLongValue("upload_interval", null);
    }

    public long convertToServerTimeStamp(long localTimestamp) {
        return localTimestamp + store.getLongValue("server_time_offset", 0L);
    }

    /**
     * True while a push sent at serverTimestamp with ttlSeconds to live may still be shown.
     */
    public boolean validateServerTTL(@Nullable Long serverTimestamp, @Nullable Long ttlSeconds) {
        if (serverTimestamp == null || ttlSeconds == null) {
            return true;
        }
        return convertToServerTimeStamp(System.currentTimeMillis()) <= serverTimestamp + ttlSeconds * 1000L;
    }

    public void setUserId(@Nullable String userId) {
        if (userId == null) {
            store.removeValue("user_id").removeValue("user_id_time");
        } else {
            store.putValue("user_id", userId).putValue("user_id_time", System.currentTimeMillis());
        }
        store.commit();
    }

    /**
     * The user id and the time it was set, or null before any.
     */
    @Nullable
    public Pair<String, Long> getUserId() {
        final String userId = store.getValue("user_id");
        return userId == null ? null : new Pair<>(userId, store.getLongValue("user_id_time", null));
    }

    public void allowDeviceIdTracking(boolean allow) {
        putBoolean("device_id_tracking", allow);
        store.commit();
    }
}
