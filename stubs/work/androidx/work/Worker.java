// Stand-in for androidx.work (not served by the reachable registries): the members this library calls.
package androidx.work;

import android.content.Context;

/**
 * A unit of background work that WorkManager runs once, or again after a retry.
 */
public abstract class Worker {

    /**
     * How a run of doWork ended.
     */
    public abstract static class Result {
        static final class Success extends Result {
        }

        static final class Failure extends Result {
        }

        static final class Retry extends Result {
        }

        public static Result success() {
            return new Success();
        }

        public static Result failure() {
            return new Failure();
        }

        public static Result retry() {
            return new Retry();
        }
    }

    private final Context context;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public final Data getInputData() {
        return params.inputData;
    }

    public void onStopped() {
    }

    public abstract Result doWork();
}
