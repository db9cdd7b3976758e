package lanrabex.inapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.data.DataReceiver;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Holds the message a landing screen requested; stays null when no logic has the message.
 */
public final class InAppPayload implements DataReceiver {

    @Nullable
    public volatile NotifyGcmMessage message;

    @Override
    public void onReceive(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }
}
