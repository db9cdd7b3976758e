// Stand-in for androidx.work (not served by the reachable registries): the members this library calls.
package androidx.work;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each enqueued worker on a background thread with its input data. A run that asks for a
 * retry runs again after a short delay, for as long as the worker asks for one. The WorkManager
 * that getInstance replaces for a new application context stops its pending runs.
 */
public final class WorkManager {

    static final long RETRY_DELAY_MS = 500;

    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                final Thread thread = new Thread(runnable, "work_manager");
                thread.setDaemon(true);
                return thread;
            });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.executor.shutdownNow();
            }
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        executor.execute(() -> run(request));
    }

    private void run(OneTimeWorkRequest request) {
        final Worker.Result result;
        try {
            result = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.inputData)).doWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run " + request.workerClass, e);
        }
        if (result instanceof Worker.Result.Retry && !executor.isShutdown()) {
            executor.schedule(() -> run(request), RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }
}
