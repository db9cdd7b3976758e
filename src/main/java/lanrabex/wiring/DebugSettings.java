/*
 * Preferences editor for the debug settings store whose commit is debounced through a Handler, so
 * a burst of edits produces one write once they stop; commitSync writes at once on the calling
 * thread.
 */
package lanrabex.wiring;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import lanrabex.system.PreferencesEditor;

public final class DebugSettings extends PreferencesEditor {

    public final Runnable commitRunnable = new Runnable() {

        @Override
        public void run() {
            // Goes through commitSync so the delayed write reaches the superclass commit and does
            // not re-enter the debounced override.
            commitSync();
        }
    };
    public final Handler handler;

    public DebugSettings(@NonNull Handler handler, @NonNull Context context) {
        super(context, "NOTIFY_DEBUG_SETTINGS");
        this.handler = handler;
    }

    // Commits are debounced and written once after a second without changes
    @Override
    public synchronized void commit() {
        // Removing the pending runnable first keeps at most one scheduled write; without it each
        // call would queue another.
        handler.removeCallbacks(commitRunnable);
        handler.postDelayed(commitRunnable, 1000);
    }

    @Override
    public final void commitSync() {
        super.commit();
    }
}
