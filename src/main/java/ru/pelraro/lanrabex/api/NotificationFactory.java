package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * The library's start: the first call starts the core and its plugins.
 */
public final class NotificationFactory {

    @NonNull
    public static NotificationApi getInstance(@NonNull Context context) {
        return NotifyFacade.getApi(context).get().apiComponent.get();
    }
}
