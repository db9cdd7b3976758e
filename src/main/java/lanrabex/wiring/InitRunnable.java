/*
 * Runnable that calls NotifyFacade.getApi with the captured context when run, so the lookup
 * happens on whichever thread executes it.
 */
package lanrabex.wiring;

import android.content.Context;

import ru.pelraro.notify.core.api.NotifyFacade;

public final class InitRunnable implements Runnable {

    public final Context context;

    public InitRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        NotifyFacade.getApi(context);
    }
}
