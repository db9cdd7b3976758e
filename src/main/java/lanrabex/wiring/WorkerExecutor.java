/*
 * Owns the core's threading: a named BackgroundWorker that runs message handlers, created in the
 * constructor, and a thread pool for background tasks built on first use. Both share the same
 * uncaught-exception handler, and the pool uses the supplied rejection handler.
 */
package lanrabex.wiring;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lanrabex.bus.MessageHandler;

public final class WorkerExecutor {

    public final Thread.UncaughtExceptionHandler exceptionHandler;
    public final RejectedExecutionHandler rejectionHandler;
    public final BackgroundWorker worker;

    public ThreadPoolExecutor executor;

    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    public WorkerExecutor(@NonNull Thread.UncaughtExceptionHandler exceptionHandler,
                   @NonNull RejectedExecutionHandler rejectionHandler, @NonNull MessageHandler workerHandler) {
        this.exceptionHandler = exceptionHandler;
        this.rejectionHandler = rejectionHandler;
        this.worker = new BackgroundWorker("notify_core_worker", workerHandler, exceptionHandler);
    }

    /**
     * Builds the pool on the first call and returns that same instance on later calls.
     */
    public final ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // Three core threads, up to 15 in total, with a 120 second keep-alive in
            // keepAliveUnit; tasks beyond the running threads wait in an unbounded queue.
            executor = new ThreadPoolExecutor(3, 15, 120,
                    keepAliveUnit,
                    new LinkedBlockingQueue<Runnable>());
            // Lets even core threads exit after the keep-alive, so an idle pool holds no threads.
            executor.allowCoreThreadTimeOut(true);
            // The handler runs for tasks the pool refuses, such as those submitted after shutdown.
            executor.setRejectedExecutionHandler(rejectionHandler);
            executor.setThreadFactory(new ThreadFactory() {
                private final AtomicInteger threadCount = new AtomicInteger(0);

                @Override
                public Thread newThread(@NonNull Runnable threadRunnable) {
                    Thread thread = new Thread(threadRunnable);
                    // The counter starts at 0 and is incremented before use, so names end in 1, 2,
                    // 3 and so on; it is atomic because several threads may call the factory at
                    // once.
                    thread.setName("notify_core_background_worker" + threadCount.incrementAndGet());
                    // Priority 8 is above Thread.NORM_PRIORITY, which is 5.
                    thread.setPriority(8);
                    // Failures in pool threads go to the same handler as the BackgroundWorker's.
                    thread.setUncaughtExceptionHandler(exceptionHandler);
                    return thread;
                }
            });
        }
        return executor;
    }
}
