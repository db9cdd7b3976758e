package lanrabex.storage;

import androidx.annotation.NonNull;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

/**
 * Holds collected events in memory while the database can't take them; equal events are merged
 * into the one kept here.
 */
public final class FallbackEventBuffer {

    /**
     * Oldest first; events of the same time by category, then stream id.
     */
    public static final Comparator<Event> EVENT_ORDER = Comparator
            .comparingLong((Event event) -> event.timestamp)
            .thenComparing(event -> event.category, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(event -> event.streamId, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    @NonNull
    public final Map<Event, Event> events = new HashMap<>();
}
