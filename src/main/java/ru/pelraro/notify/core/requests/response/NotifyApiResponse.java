package ru.pelraro.notify.core.requests.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.api.NotifyApiRequest;

/**
 * The notification server's answer to an API request: its status ("OK" on success) and, for an
 * events upload, how many events it received.
 */
public final class NotifyApiResponse extends ResponseBase<NotifyApiRequest> {

    @Nullable
    public String status;

    @Nullable
    public Integer received;

    @Override
    public boolean isSuccess() {
        return "OK".equals(status);
    }

    @NonNull
    @Override
    public String toString() {
        return "NotifyApiResponse{status=" + status + ", received=" + received + ", request=" + request + '}';
    }
}
