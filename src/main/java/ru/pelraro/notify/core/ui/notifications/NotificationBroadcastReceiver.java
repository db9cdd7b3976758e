/*
 * Receives broadcasts that carry an action and hands the action, with all its extras, to
 * IntentProcessWorker so the handling runs later as WorkManager work.
 */
package ru.pelraro.notify.core.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import lanrabex.utils.Logger;

import ru.pelraro.notify.core.utils.IntentProcessWorker;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug("NotifyReceiver", "onReceive intent=" + intent);

        // Intents without an action are dropped, because the action becomes the message type the
        // worker posts.
        if (intent != null && intent.getAction() != null) {
            Map<String, Object> params = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Values are copied as they are; enqueue later skips any that WorkManager Data
                    // cannot hold.
                    params.put(key, extras.get(key));
                }
            }
            IntentProcessWorker.enqueue(context, intent.getAction(), params);
        }
    }
}
