/*
 * Moves broadcast handling into WorkManager. enqueue packs an action name and simple extras into a
 * one-time request's input data. doWork later rebuilds a Bundle from that data, turns the action
 * into a BusMessageType and posts the message through NotifyFacade's postAndWait. The action name
 * travels under the ACTION_NAME key and also tags the request. An empty or unknown action makes
 * the work end as failed.
 */
package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.Map;

import lanrabex.utils.Logger;
import lanrabex.utils.BundleUtils;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.BusMessageType;

import ru.pelraro.notify.core.api.NotifyFacade;

public class IntentProcessWorker extends Worker {

    public IntentProcessWorker(@NonNull Context context,
                               @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(@NonNull final Context context,
                               @Nullable String actionName,
                               @Nullable Map<String, Object> params) {

        // A null or empty action becomes EMPTY's name, so every request carries an action key and
        // tag.
        if (actionName == null || TextUtils.isEmpty(actionName)) {
            actionName = BusMessageType.EMPTY.name();
        }

        // Data holds only strings, primitives and their arrays; other extras are skipped here.
        final Data.Builder data = new Data.Builder();
        for (Map.Entry<String, Object> entry : (params != null ? params : Collections.<String, Object>emptyMap()).entrySet()) {
            try {
                // Adding entries one at a time means a value that putAll rejects with
                // IllegalArgumentException is skipped alone, without losing the other entries.
                data.putAll(Collections.singletonMap(entry.getKey(), entry.getValue()));
            } catch (IllegalArgumentException e) {
                Logger.warn("IntentProcessWorker", "Skip param = " + entry.toString());
            }
        }
        // ACTION_NAME is put after the params, so a param with that same key is overwritten.
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(IntentProcessWorker.class)
                .setInputData(data
                        .putString("ACTION_NAME", actionName)
                        .build())
                .addTag(actionName)
                .build();

        WorkManager.getInstance(context).enqueue(request);
    }

    @Override
    public final void onStopped() {
        Logger.debug("IntentProcessWorker", "onStopped");
        super.onStopped();
    }

    @NonNull
    @Override
    public final Result doWork() {
        Logger.debug("IntentProcessWorker", "doWork " + getInputData());

        final Context context = getApplicationContext();
        final String actionMessage = getInputData().getString("ACTION_NAME");
        final Map<String, Object> keyValueMap = getInputData().getKeyValueMap();
        final Bundle extras = new Bundle();
        // Only String, Integer, Boolean, Byte, Long, Double and Float values reach the Bundle, and
        // array values that Data accepted are logged and dropped here. ACTION_NAME is a String, so
        // it is copied into the extras too.
        for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
            final String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                extras.putString(key, (String) value);
            } else if (value instanceof Integer) {
                extras.putInt(key, (int) value);
            } else if (value instanceof Boolean) {
                extras.putBoolean(key, (boolean) value);
            } else if (value instanceof Byte) {
                extras.putByte(key, (byte) value);
            } else if (value instanceof Long) {
                extras.putLong(key, (long) value);
            } else if (value instanceof Double) {
                extras.putDouble(key, (double) value);
            } else if (value instanceof Float) {
                extras.putFloat(key, (float) value);
            } else {
                Logger.warn("IntentProcessWorker", "Skip param = " + entry.toString());
            }
        }
        boolean result;
        // getString gives null when the key is absent, and that case, like an empty name, fails
        // the work.
        if (TextUtils.isEmpty(actionMessage)) {
            result = false;
        } else {
            Logger.info("IntentProcessHandler", "handle %s (extras: %s)", actionMessage, BundleUtils.describe(extras));
            try {
                // valueOf throws IllegalArgumentException for a name outside BusMessageType, such
                // as an action from an unrelated broadcast. The catch below also covers that
                // exception from the next two calls.
                final BusMessageType type = BusMessageType.valueOf(actionMessage);
                final Message message = MessageBusUtils.createMessage(type, extras);
                NotifyFacade.getApi(context).postAndWait(message);
                result = true;
            } catch (IllegalArgumentException e) {
                Logger.warn("IntentProcessHandler", "there is no type %s in allowed message types", actionMessage);
                result = false;
            }
        }
        // Result.failure is final for this request; WorkManager does not retry it.
        return result ? Result.success() : Result.failure();
    }
}
