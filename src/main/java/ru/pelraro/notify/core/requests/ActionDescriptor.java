package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * A request not finished yet, as it is kept across restarts: its id, its class name and the
 * request itself as JSON.
 */
public final class ActionDescriptor implements Gsonable {

    @NonNull
    public final String id;

    @NonNull
    public final String type;

    @NonNull
    public final String data;

    public ActionDescriptor(@NonNull String id, @NonNull String type, @NonNull String data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
