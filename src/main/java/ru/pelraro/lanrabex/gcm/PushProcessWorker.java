/*
 * Turns the work input into a string map and rejects runs that lack a sender, lack data or come
 * from a server other than NotifyFacade's server id. Valid runs post up to three bus messages
 * through postAndWait, in this order: server info, fetcher info and content. The content message
 * becomes the GCM_MESSAGE_RECEIVED that NotifyGcmHandler consumes. Success is returned only when
 * content was posted.
 */
package ru.pelraro.lanrabex.gcm;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

import lanrabex.utils.Logger;
import lanrabex.bus.MessageBusUtils;

import lanrabex.bus.BusMessageType;

import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * Runs one push as background work: checks the sender, forwards the optional server_info and
 * fetcher_info fields, then the lanrabex_data payload, to the event bus.
 */
public class PushProcessWorker extends Worker {

    public static int workerCount;

    public PushProcessWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        String from = getInputData().getString("from");
        Map<String, Object> keyValueMap = getInputData().getKeyValueMap();
        Map<String, String> data = null;
        if (keyValueMap != null) {
            data = new HashMap<>();
            for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
                // Each value is stored as its toString form and nulls are kept, so an Integer 5
                // becomes "5". The "from" entry is copied into the map as well.
                data.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
            }
        }

        boolean processed;
        if (TextUtils.isEmpty(from) || data == null) {
            Logger.error("GcmMessageProcessor", "wrong message received (either 'from' or 'data' is empty)");
            processed = false;
        } else if (!TextUtils.equals(from, NotifyFacade.getServerId(context))) {
            Logger.debug("GcmMessageProcessor", "skip message from unknown server", from);
            processed = false;
        } else {
            // server_info and fetcher_info are posted before lanrabex_data is checked, so they
            // still go out when the payload is empty and the run fails.
            String serverInfo = data.get("server_info");
            if (!TextUtils.isEmpty(serverInfo)) {
                Message message = MessageBusUtils.createMessage(BusMessageType.GCM_SERVER_INFO_RECEIVED, from, serverInfo);
                NotifyFacade.getApi(context).postAndWait(message);
            }

            String fetcherInfo = data.get("fetcher_info");
            if (!TextUtils.isEmpty(fetcherInfo)) {
                Message message = MessageBusUtils.createMessage(BusMessageType.GCM_FETCHER_INFO_RECEIVED, from, fetcherInfo);
                NotifyFacade.getApi(context).postAndWait(message);
            }

            String content = data.get("lanrabex_data");
            if (TextUtils.isEmpty(content)) {
                Logger.error("GcmMessageProcessor", "wrong message received (message data is empty)");
                processed = false;
            } else {
                Logger.info("GcmMessageProcessor", "message received from %s with text %s", from, content);
                // The key may be absent, in which case null is passed as the third argument.
                String key = data.get("key");
                Message message = MessageBusUtils.createMessage(BusMessageType.GCM_MESSAGE_RECEIVED, from, content, key);
                NotifyFacade.getApi(context).postAndWait(message);
                processed = true;
            }
        }
        // Every rejected input returns failure, and WorkManager does not retry a failed result.
        return processed ? Result.success() : Result.failure();
    }
}
