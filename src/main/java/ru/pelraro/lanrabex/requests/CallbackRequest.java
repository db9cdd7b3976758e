package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.CallbackResponse;

/**
 * A GET of a callback URL given by a notification's action; any server may answer it.
 */
public final class CallbackRequest extends RequestBase<CallbackResponse> {

    @NonNull
    public final String url;

    public CallbackRequest(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    @Override
    public String getUrl(@Nullable String serverUrl) {
        return url;
    }

    @Nullable
    @Override
    public String getBody() {
        return null;
    }

    @NonNull
    @Override
    public CallbackResponse createResponse(int code, @Nullable String body) {
        return new CallbackResponse(code);
    }
}
