/*
 * Turns system clock, date and time-zone change broadcasts into bus messages by enqueueing them on
 * IntentProcessWorker. This happens only when NotifyFacade reports it is installed; other
 * broadcasts are logged and ignored.
 */
package ru.pelraro.notify.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;

import lanrabex.bus.BusMessageType;

import ru.pelraro.notify.core.api.NotifyFacade;

public class TimeChangeReceiver extends BroadcastReceiver {
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        if (!NotifyFacade.isInstalled(context)) {
            return;
        }
        final String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_TIME_CHANGED:
            // Clock and date changes both map to one message type, which is sent with no
            // parameters.
            case Intent.ACTION_DATE_CHANGED: {
                IntentProcessWorker.enqueue(context, BusMessageType.API_DATE_TIME_CHANGED.name(), null);
                break;
            }
            case Intent.ACTION_TIMEZONE_CHANGED: {
                // The zone extra is forwarded under the same key and is the only parameter.
                final String timeZone = intent.getStringExtra("time-zone");
                IntentProcessWorker.enqueue(context, BusMessageType.API_TIME_ZONE_CHANGED.name(), Collections.singletonMap("time-zone", timeZone));
                break;
            }
            // Unhandled actions are only logged, and nothing is enqueued for them.
            default: {
                Log.w(
                        "TimeChangeReceiver",
                        "Ignore unknown action: " + intent.getAction()
                );
            }
        }
    }

    
}
