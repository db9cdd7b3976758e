package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.api.NotifyApiRequest;

/**
 * Tells the server the status of a push (e.g. "Delivered") with the push's meta and the server
 * time it happened.
 */
public final class PushStatusRequest extends NotifyApiRequest {

    @Nullable
    public final String meta;

    @NonNull
    public final String status;

    public final long timestamp;

    public PushStatusRequest(@Nullable String instanceId, @Nullable String userId,
                             @Nullable String meta, @NonNull String status, long timestamp) {
        super(instanceId, userId);
        this.meta = meta;
        this.status = status;
        this.timestamp = timestamp;
    }

    @NonNull
    @Override
    public String getPath() {
        return "push_status";
    }
}
