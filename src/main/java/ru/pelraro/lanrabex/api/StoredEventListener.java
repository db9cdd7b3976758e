package ru.pelraro.lanrabex.api;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

/**
 * Hears the stored (uploaded) events and properties; null when they can't be read.
 */
public interface StoredEventListener {

    void onReceived(@Nullable List<Event> events);
}
