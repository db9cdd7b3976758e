package ru.pelraro.notify.core.api;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.bus.EventBus;

/**
 * Static access to the running core's parts for code that Android starts.
 */
public final class CoreComponents {

    @NonNull
    public static EventBus getMessageBus(@NonNull Context context) {
        return NotifyFacade.getApi(context).getBus();
    }
}
