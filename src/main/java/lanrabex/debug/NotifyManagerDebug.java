package lanrabex.debug;

import lanrabex.wiring.Initializer;

/**
 * The debug handle of the notification manager, handed out to the app; it needs no setup.
 */
public final class NotifyManagerDebug implements Initializer {

    @Override
    public void initialize() {
    }
}
