/*
 * Fire-and-forget helper: launch runs a request through the executor and discards the returned
 * string. Any Throwable, errors included, is reported under the caller's tag instead of thrown.
 */
package lanrabex.request;

import androidx.annotation.NonNull;

import lanrabex.api.NotifyApiRequest;
import lanrabex.logging.ErrorReporter;

public final class RequestLauncher {

    public static void launch(@NonNull String internalTag,
                              @NonNull RequestExecutor executor,
                              @NonNull NotifyApiRequest request) {
        try {
            executor.execute(request);
        } catch (Throwable error) {
            ErrorReporter.report(internalTag, error, "Failed to launch request");
        }
    }
}
