/*
 * The contract for the event store. Events are collected one at a time or as a batch, each with a
 * partition key, an optional key, a priority and a timestamp. They are read back from temporary
 * storage and then handed back through removeTemporaryEvents or recycleUnusedEvents. The query
 * methods answer through an EventsListener instead of a return value.
 */
package lanrabex.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.wiring.Initializer;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Keeps collected events until they are uploaded, and the uploaded ones afterwards.
 */
public interface EventsStorage extends Initializer {

    void collectEvent(@NonNull String category, @Nullable Object value, @Nullable Map<String, String> properties,
                      @NonNull String partitionKey, @Nullable String key, int priority, long timestamp);

    void collectEventBatch(@NonNull Map<String, Object> events, @NonNull String partitionKey, @Nullable String key,
                           int priority, long timestamp);

    /**
     * Removes uploaded events from the temporary storage and keeps them as permanent ones.
     */
    void removeTemporaryEvents(@NonNull List<Event> tempEvents);

    void recycleUnusedEvents(@NonNull List<Event> tempEvents);

    void delete();

    void queryTemporaryEventsCount(@NonNull EventsListener listener);

    void queryTemporaryEvents(int maxAmount, @Nullable List<Event> borderEvents, @NonNull EventsListener listener);

    void queryPermanentEvents(@Nullable String toCategory, @Nullable String fromCategory,
                              @NonNull EventsListener listener);
}
