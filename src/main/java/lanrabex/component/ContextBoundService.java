/*
 * Loads the server id from the application context through NotifyFacade on initialize or on the
 * first ensureLoaded call. It keeps the id for later readers.
 */
package lanrabex.component;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.wiring.Initializer;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * Holds the application context and the server id loaded from it.
 */
public final class ContextBoundService implements Initializer {

    public final Context context;
    public volatile String serverId;

    public ContextBoundService(@NonNull Context context) {
        this.context = context;
    }

    public void ensureLoaded() {
        // A null result leaves the field null, so the next call tries again.
        if (serverId == null) {
            serverId = NotifyFacade.getServerId(context);
        }
    }

    @Override
    public void initialize() {
        ensureLoaded();
    }
}
