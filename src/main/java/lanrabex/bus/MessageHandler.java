package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Receives bus messages; returns whether the message was handled.
 */
public interface MessageHandler {

    boolean handleMessage(@NonNull Message message);
}
