package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import lanrabex.request.Identifiable;

import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * A request to a server: where it goes, what it carries and how its answer is read. Requests are
 * plain data, so a request kept for later can be written as JSON and read back.
 */
public abstract class RequestBase<T extends ResponseBase> implements Identifiable, Gsonable {

    @NonNull
    public final String id;

    public RequestBase() {
        this.id = UUID.randomUUID().toString();
    }

    @NonNull
    @Override
    public final String getId() {
        return id;
    }

    /**
     * The URL to send to, given the configured server URL; null when it cannot be sent.
     */
    @Nullable
    public abstract String getUrl(@Nullable String serverUrl);

    /**
     * The JSON body, sent with POST; null sends a GET.
     */
    @Nullable
    public abstract String getBody();

    /**
     * Reads the server's answer with its HTTP status code.
     */
    @NonNull
    public abstract T createResponse(int code, @Nullable String body) throws JsonParseException;

    /**
     * Whether this request makes the given unsent one needless, so the older one is dropped.
     */
    public boolean replaces(@NonNull RequestBase<?> other) {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + '}';
    }
}
