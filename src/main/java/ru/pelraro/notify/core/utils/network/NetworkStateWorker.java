/*
 * Runs as a WorkManager job that reads the current network state and, when some network is up,
 * posts a NETWORK_STATE_CHANGED message carrying TRUE on the app's message bus. With no network it
 * asks WorkManager to retry, and an error while posting is logged and ends the work as failed.
 */
package ru.pelraro.notify.core.utils.network;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lanrabex.utils.Logger;
import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.network.NetworkState;
import lanrabex.network.NetworkStateResolver;

import ru.pelraro.notify.core.api.CoreComponents;

/**
 * Отслеживает изменение состояния доступности сети и оповещает об этом систему
 */
@SuppressWarnings("WeakerAccess")
public class NetworkStateWorker extends Worker {

    public static final long timeoutSeconds = 10;

    public static int workerCount;

    public NetworkStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        NetworkState networkState = NetworkStateResolver.getCurrentState(getApplicationContext());
        Logger.info("NetworkStateWorker", "Network changed to " + networkState.type.name());
        // Any type other than NONE counts as available; losing the network posts no message.
        boolean available = networkState.type != NetworkState.Type.NONE;
        if (available) {
            try {
                // сообщаем о появлении доступной сети
                Message message = MessageBusUtils.createMessage(
                        BusMessageType.NETWORK_STATE_CHANGED,
                        Boolean.TRUE
                );
                CoreComponents.getMessageBus(getApplicationContext()).post(message);
            } catch (Throwable throwable) {
                Logger.error("NetworkStateWorker", "failed to process network state change", throwable);
                return Result.failure();
            }
            return Result.success();
        } else {
            // Retry makes WorkManager reschedule the work under its backoff policy, so the check
            // repeats until a network appears.
            return Result.retry();
        }
    }

}
