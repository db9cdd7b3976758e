/*
 * Declares the event collection contract: recording single named events or batches with a tag and
 * flags, querying stored events asynchronously or synchronously, and subscribing listeners to
 * lists of event names, plus the initialize step inherited from Initializer.
 */
package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.wiring.Initializer;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public interface EventsCollector extends Initializer {
    void collectEvent(@NonNull String name, @Nullable Object value, @Nullable Map<String, String> options,
                      @Nullable String tag, int flags);

    void collectEventBatch(@NonNull Map<String, Object> map, @Nullable String tag, int flags);

    void queryPermanentEvents(@SuppressWarnings("unused") @Nullable String tag,
                              @SuppressWarnings("unused") @Nullable String pattern,
                              @SuppressWarnings("unused") @NonNull EventsListener listener);

    /**
     * Returns a non-null list even when the events argument is null, so callers can iterate the
     * result without a check.
     */
    @NonNull
    List<Event> queryTemporaryEventsSync(int count, @Nullable List<Event> events);

    void addListener(@NonNull List<String> names, @NonNull EventListener listener);

    /**
     * Takes the same names and listener pair as addListener, so removal is keyed by both
     * arguments.
     */
    void removeEventList(@NonNull List<String> names, @NonNull EventListener listener);

    @Override
    void initialize();
}
