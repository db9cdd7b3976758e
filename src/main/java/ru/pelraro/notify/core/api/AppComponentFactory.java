package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;

import lanrabex.wiring.AppComponent;
import lanrabex.wiring.ComponentProvider;
import lanrabex.wiring.NotifyCore;

/**
 * Creates and starts the one NotifyCore of the process on first get().
 */
public final class AppComponentFactory implements ComponentProvider {

    public final NotifyModule module;
    public volatile NotifyCore core;

    public AppComponentFactory(@NonNull NotifyModule module) {
        this.module = module;
    }

    @NonNull
    @Override
    public synchronized AppComponent get() {
        // The field is set before start, so a call made while the core starts gets this core.
        if (core == null) {
            core = new NotifyCore(module);
            core.start();
        }
        return core;
    }
}
