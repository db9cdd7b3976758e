package ru.pelraro.notify.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * Receives the library's alarms and passes each alarm's action on to the bus as a message of the
 * same name, through IntentProcessWorker.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentProcessWorker.enqueue(context, intent.getAction(), null);
    }

    /**
     * Describes one alarm: the intent (its action names the bus message), whether it repeats and
     * its interval. Alarms are told apart by their action.
     */
    public static final class Builder {

        public final Context context;

        public final Intent intent;

        public boolean repeating;

        public long interval;

        /**
         * Actions of the alarms scheduled and not cancelled, shared with the controller; may be
         * null.
         */
        @Nullable
        public final Set<String> scheduledActions;

        public Builder(@NonNull Context context, @Nullable Set<String> scheduledActions) {
            this.context = context;
            this.intent = new Intent(context, AlarmReceiver.class);
            this.scheduledActions = scheduledActions;
        }

        @NonNull
        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Fires after the interval, and then every interval if repeating; replaces an alarm with
         * the same action.
         */
        public void schedule() {
            final long triggerAt = SystemClock.elapsedRealtime() + interval;
            if (repeating) {
                getAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME, triggerAt, interval,
                        createPendingIntent());
            } else {
                getAlarmManager().set(AlarmManager.ELAPSED_REALTIME, triggerAt, createPendingIntent());
            }
            if (scheduledActions != null) {
                scheduledActions.add(intent.getAction());
            }
        }

        public void cancel() {
            final PendingIntent pendingIntent = createPendingIntent();
            getAlarmManager().cancel(pendingIntent);
            pendingIntent.cancel();
            if (scheduledActions != null) {
                scheduledActions.remove(intent.getAction());
            }
        }

        @NonNull
        public PendingIntent createPendingIntent() {
            final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        }

        @NonNull
        public AlarmManager getAlarmManager() {
            return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
    }
}
