package lanrabex.bus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

/**
 * Handler of a worker thread that passes each message to one MessageHandler.
 */
public final class MessageDispatcher extends Handler {

    public final MessageHandler target;

    public MessageDispatcher(@NonNull Looper looper, @NonNull MessageHandler target) {
        super(looper);
        this.target = target;
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        target.handleMessage(message);
    }

    public boolean isCurrentThread() {
        return getLooper() == Looper.myLooper();
    }

    /**
     * Handles the message on the worker and returns once it was handled.
     */
    public void dispatchSync(@NonNull Message message) {
        if (isCurrentThread()) {
            target.handleMessage(message);
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        post(() -> {
            try {
                target.handleMessage(message);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queues a copy of a message that is being handled elsewhere.
     */
    public void forward(@NonNull Message message) {
        sendMessage(Message.obtain(message));
    }
}
