/*
 * Bridges the storage layer's EventsListener to the application's StoredEventListener: a completed
 * query hands over its event list and drops the count, and an error is logged and answered with
 * null.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

import lanrabex.utils.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Answers a storage query to the application's StoredEventListener; a failed query answers null.
 */
public final class StoredEventListenerAdapter implements EventsListener {

    public final StoredEventListener listener;

    public StoredEventListenerAdapter(@NonNull StoredEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(long count, @NonNull List<Event> events) {
        // count is not passed on; the listener sees only the list.
        listener.onReceived(events);
    }

    @Override
    public void onError(Exception e) {
        Logger.error("NotificationApi", "Failed to query stored events", e);
        listener.onReceived(null);
    }
}
