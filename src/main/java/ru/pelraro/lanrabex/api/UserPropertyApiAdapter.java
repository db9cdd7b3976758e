/*
 * Validates every property first and collects only when all pass, so one invalid property stops
 * the whole list before any is collected. Failures from validation or collection are caught and
 * handed to the listener, and an exception thrown by the listener is logged, not propagated.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.List;

import lanrabex.component.EventManager;
import lanrabex.component.EventsCollector;
import lanrabex.utils.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * Passes user properties on as property events (flag 2). All of them are taken, or none when one
 * is invalid, and the listener hears which.
 */
public final class UserPropertyApiAdapter {

    public final Lazy<EventsCollector> collector;
    public final NotifyModule.CoreState state;

    public UserPropertyApiAdapter(@NonNull Lazy<EventsCollector> collector, @NonNull NotifyModule.CoreState state) {
        this.collector = collector;
        this.state = state;
    }

    public void setUserProperty(@NonNull List<UserProperty> userProperties,
                                @NonNull UserPropertyApi.OnResultListener listener) {
        Exception failure = null;
        // An empty list passes both loops and reports success.
        try {
            for (UserProperty property : userProperties) {
                // Each key and value is checked as a property event with no extras, using the
                // core's current readiness.
                if (!EventManager.isValidEvent(property.key, property.value, null, Event.FLAG_PROPERTY, state.ready)) {
                    throw new IllegalArgumentException("Invalid user property " + property.key);
                }
            }
            for (UserProperty property : userProperties) {
                // An exception here can come after earlier properties in the list were already
                // collected.
                collector.get().collectEvent(property.key, property.value, null, null, Event.FLAG_PROPERTY);
            }
        } catch (Exception e) {
            Logger.error("UserPropertyApi", "Failed to set user properties", e);
            failure = e;
        }
        // The listener runs outside the first try so its own exceptions are not reported back to
        // it as a property failure.
        try {
            if (failure == null) {
                listener.onSuccess();
            } else {
                listener.onFailure(failure);
            }
        } catch (Throwable e) {
            Logger.error("UserPropertyApi", "Error in application's user property listener call", e);
        }
    }
}
