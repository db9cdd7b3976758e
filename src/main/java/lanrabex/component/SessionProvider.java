/*
 * Tracks the app's visible periods by counting started activities. The first start from zero ends
 * a background period and opens a new session, and the last stop ends a foreground period. Each
 * period end is posted on the bus as APP_STATE_TRACKER_STATE_CHANGED, carrying its length and the
 * session id. Callbacks arrive only after initialize() registers this with the Application.
 */
package lanrabex.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.utils.SessionIdGenerator;
import lanrabex.wiring.Initializer;

/**
 * Keeps the session id and tracks the app's foreground and background periods with activity
 * lifecycle callbacks. A new session starts when the app comes back to the foreground.
 */
public final class SessionProvider implements Initializer, Application.ActivityLifecycleCallbacks {

    /**
     * One session of the app.
     */
    public static final class Session {
        public final String id;

        public Session(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public final Context context;
    public final EventBus bus;
    public final SessionIdGenerator generator;
    public volatile Session session;
    public int startedActivities;
    public long periodStart = System.currentTimeMillis();

    public SessionProvider(@NonNull Context context, @NonNull EventBus bus, @NonNull SessionIdGenerator generator) {
        this.context = context;
        this.bus = bus;
        this.generator = generator;
        // A session exists from construction, so getSession has a value before any activity
        // starts.
        this.session = new Session(generator.generate());
    }

    @NonNull
    public Session getSession() {
        return session;
    }

    @Override
    public void initialize() {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        // Example: on the first start the count goes from 0 to 1. endPeriod reports the background
        // period under the previous session's id, and only then is the session replaced. Starts
        // while other activities are visible only raise the count.
        if (startedActivities++ == 0) {
            endPeriod(false);
            session = new Session(generator.generate());
        }
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        // The count never goes below zero, so a stop with no matching start, such as one for an
        // activity started before registration, changes nothing.
        if (startedActivities > 0 && --startedActivities == 0) {
            endPeriod(true);
        }
    }

    /**
     * Called from the synchronized callbacks. periodStart begins at construction, so the first
     * reported period runs from then until the first activity start.
     */
    public void endPeriod(boolean foreground) {
        final long now = System.currentTimeMillis();
        bus.post(MessageBusUtils.createMessage(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED,
                new StateChangeEvent(foreground, now - periodStart, session.getId())));
        periodStart = now;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
