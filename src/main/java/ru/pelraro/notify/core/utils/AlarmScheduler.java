package ru.pelraro.notify.core.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lanrabex.wiring.AlarmController;

/**
 * The AlarmController over android's AlarmManager. It remembers, for this process, the actions of
 * the alarms its builders scheduled, so cancelAll can cancel them.
 */
public final class AlarmScheduler implements AlarmController {

    public final Context context;

    public final Set<String> scheduledActions = Collections.synchronizedSet(new HashSet<String>());

    public AlarmScheduler(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public AlarmReceiver.Builder createBuilder() {
        return new AlarmReceiver.Builder(context, scheduledActions);
    }

    @Override
    public void cancelAll() {
        for (String action : new ArrayList<>(scheduledActions)) {
            final AlarmReceiver.Builder builder = createBuilder();
            builder.intent.setAction(action);
            builder.cancel();
        }
    }
}
