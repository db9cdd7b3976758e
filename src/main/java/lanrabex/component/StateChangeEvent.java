package lanrabex.component;

/**
 * The end of a foreground (foreground = true) or background period of the app in one session.
 */
public final class StateChangeEvent {

    public final boolean foreground;
    public final long duration;
    public final String sessionId;

    public StateChangeEvent(boolean foreground, long duration, String sessionId) {
        this.foreground = foreground;
        this.duration = duration;
        this.sessionId = sessionId;
    }

    public long getDuration() {
        return duration;
    }

    public String getSessionId() {
        return sessionId;
    }
}
