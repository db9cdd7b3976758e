package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Hears the answer of an event storage query: the count and the events (empty for a count query).
 */
public interface EventsListener {

    void onCompleted(long count, @NonNull List<Event> events);

    void onError(Exception e);
}
