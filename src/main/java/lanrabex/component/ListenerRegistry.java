package lanrabex.component;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event listeners by event name.
 */
public final class ListenerRegistry {

    @NonNull
    public final Map<String, List<EventListener>> listeners = new HashMap<>();
}
