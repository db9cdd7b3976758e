package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Runs one message through a dispatcher's handler when the task itself runs.
 */
public final class DispatchTask implements Runnable {

    public final MessageDispatcher dispatcher;
    public final Message message;

    public DispatchTask(@NonNull MessageDispatcher dispatcher, @NonNull Message message) {
        this.dispatcher = dispatcher;
        this.message = message;
    }

    @Override
    public void run() {
        dispatcher.dispatchSync(message);
    }
}
