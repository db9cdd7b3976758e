package lanrabex.data;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Receives the message that a NOTIFY_MANAGER_REQUEST_DATA asked its logic for.
 */
public interface DataReceiver {

    void onReceive(@NonNull NotifyGcmMessage message);
}
