package ru.pelraro.notify.core.requests.response;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.requests.CallbackRequest;

/**
 * The answer to a callback URL: only its HTTP status code counts.
 */
public final class CallbackResponse extends ResponseBase<CallbackRequest> {

    public final int code;

    public CallbackResponse(int code) {
        this.code = code;
    }

    @Override
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    @NonNull
    @Override
    public String toString() {
        return "CallbackResponse{code=" + code + ", request=" + request + '}';
    }
}
