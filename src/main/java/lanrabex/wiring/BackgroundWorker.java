/*
 * Runs a thread that starts itself in its constructor, prepares an Android Looper and builds a
 * MessageDispatcher for the target on that looper. Callers reach the dispatcher through
 * getHandler, which waits on the latch until run has set it; shutdown quits the looper once
 * messages already due are delivered.
 */
package lanrabex.wiring;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;

/**
 * A named looper thread whose dispatcher hands every message to one MessageHandler.
 */
public final class BackgroundWorker extends Thread {

    public final MessageHandler target;
    public final CountDownLatch started = new CountDownLatch(1);
    public volatile MessageDispatcher handler;

    public BackgroundWorker(@NonNull String name, @NonNull MessageHandler target,
                            @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
        super(name);
        this.target = target;
        setUncaughtExceptionHandler(exceptionHandler);
        start();
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new MessageDispatcher(Looper.myLooper(), target);
        // Counted down only after handler is assigned, so a caller released from getHandler reads
        // a dispatcher that is already set.
        started.countDown();
        Looper.loop();
    }

    /**
     * Waits until the thread's looper runs.
     */
    @NonNull
    public MessageDispatcher getHandler() {
        try {
            started.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the interrupt flag, so handler may
            // still be null on return.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    public void shutdown() {
        getHandler().getLooper().quitSafely();
    }
}
