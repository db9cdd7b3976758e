package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hears collected events by name: the value as text and the local time of collection.
 */
public interface EventListener {

    void handleEventWithName(@NonNull String key, @Nullable String value, @Nullable Long timestamp);
}
