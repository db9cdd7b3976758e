/*
 * Checks that DebugSettings holds committed values in memory and writes them to the
 * NOTIFY_DEBUG_SETTINGS preferences only one second after the latest commit, and that commitSync
 * writes at once. Robolectric's main looper stays paused until idleFor, so the delay is measured
 * in fake time.
 */
package lanrabex.wiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read directly so the test sees only what has reached the preferences file, not the values
     * DebugSettings holds in memory.
     */
    private final SharedPreferences stored = context.getSharedPreferences("NOTIFY_DEBUG_SETTINGS", Context.MODE_PRIVATE);

    @Test
    public void commitsAreWrittenOnceASecondAfterTheLast() {
        final DebugSettings settings = new DebugSettings(new Handler(Looper.getMainLooper()), context);
        settings.putValue("a", 1).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settings.putValue("b", 2).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // The second commit at 500 ms restarts the wait, so at 1400 ms nothing is written even
        // though the first commit is 1400 ms old. Only at 1500 ms, one second after the second
        // commit, do both keys appear.
        assertNull(stored.getString("a", null));
        // Values come back as strings, and a pending value is readable before it is written.
        assertEquals("2", settings.getValue("b"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1", stored.getString("a", null));
        assertEquals("2", stored.getString("b", null));
    }

    @Test
    public void commitSyncWritesAtOnce() {
        final DebugSettings settings = new DebugSettings(new Handler(Looper.getMainLooper()), context);
        settings.putValue("c", 3);
        // No looper idling follows, so the value must be in the file before commitSync returns.
        settings.commitSync();
        assertEquals("3", stored.getString("c", null));
    }
}
