/*
 * Checks that notification and time-change broadcasts, and work run by IntentProcessWorker, reach
 * the message bus as typed messages carrying their extras. setUp resets shared state, creates the
 * notification factory and registers one listener for four message types. The listener turns each
 * message into a string, so the tests can wait for one string and count all of them. Intents that
 * should be dropped are sent first, and the count assertions then prove that nothing was posted
 * for them.
 */
package ru.pelraro.notify.core.utils;

import static lanrabex.bus.BusMessageType.API_DATE_TIME_CHANGED;
import static lanrabex.bus.BusMessageType.API_TIME_ZONE_CHANGED;
import static lanrabex.bus.BusMessageType.EMPTY;
import static lanrabex.bus.BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.bus.MessageBusUtils;
import lanrabex.storage.InstallationStore;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.ui.notifications.NotificationBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bus listener adds to this list while await polls it, so the list must allow adding and
     * reading at the same time.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
        NotificationFactory.getInstance(app);
        NotifyCore.instance.getBus().register(Arrays.asList(NOTIFY_MANAGER_BUTTON_ACTION, API_DATE_TIME_CHANGED,
                API_TIME_ZONE_CHANGED, EMPTY), m -> {
            final Bundle extras = (Bundle) m.obj;
            // A missing string prints as "null" and a missing int as 0, so an EMPTY message with
            // no extras gives "EMPTY:null0null", and activity "a1" with button 2 gives
            // "...:a12null".
            seen.add(MessageBusUtils.TYPES[m.what] + ":" + extras.getString("activity_id") + extras.getInt("button_index")
                    + extras.getString("time-zone"));
            return false;
        });
    }

    private void await(String what) throws InterruptedException {
        // The failure text names the awaited string and everything seen so far, so a timeout shows
        // what did arrive.
        TestSupport.await(what + " in " + seen, () -> seen.contains(what));
    }

    @Test
    public void notificationIntentBecomesBusMessageWithItsExtras() throws Exception {
        final NotificationBroadcastReceiver receiver = new NotificationBroadcastReceiver();
        // This intent has no action and is expected to post nothing, which the size check below
        // confirms.
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, new Intent(NOTIFY_MANAGER_BUTTON_ACTION.name())
                .putExtra("activity_id", "a1").putExtra("button_index", 2).putExtra("extras", new Bundle()));
        await("NOTIFY_MANAGER_BUTTON_ACTION:a12null");
        assertEquals(1, seen.size());
        // This goes through the WorkManager stub and runs on its background thread. The empty
        // action is expected to post an EMPTY message with no extras.
        IntentProcessWorker.enqueue(app, "", null);
        await("EMPTY:null0null");
    }

    @Test
    public void timeChangesArePostedOnceInstalled() throws Exception {
        final TimeChangeReceiver receiver = new TimeChangeReceiver();
        // Deleting the installation file makes the app count as not installed, so the first time
        // change should be dropped.
        InstallationStore.installationFile.delete();
        receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        InstallationStore.install(app);
        receiver.onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/Moscow"));
        await("API_TIME_ZONE_CHANGED:null0Europe/Moscow");
        // Exactly one message means the time change sent before install posted nothing.
        assertEquals(1, seen.size());
        receiver.onReceive(app, new Intent(Intent.ACTION_DATE_CHANGED));
        await("API_DATE_TIME_CHANGED:null0null");
    }

    @Test
    public void unknownOrMissingActionFailsTheWork() throws Exception {
        // The WorkerParameters constructor is not public, so reflection is used to build one from
        // input data.
        final Constructor<WorkerParameters> params = WorkerParameters.class.getDeclaredConstructor(Data.class);
        params.setAccessible(true);
        for (String action : Arrays.asList("NO_SUCH_ACTION", null)) {
            final Worker.Result result = new IntentProcessWorker(app, params.newInstance(
                    new Data.Builder().putString("ACTION_NAME", action).build())).doWork();
            // Each Result factory call returns a new object, so results are compared by class.
            assertEquals(Worker.Result.failure().getClass(), result.getClass());
        }
        final Worker.Result ok = new IntentProcessWorker(app, params.newInstance(
                new Data.Builder().putString("ACTION_NAME", "EMPTY").build())).doWork();
        assertEquals(Worker.Result.success().getClass(), ok.getClass());
        // doWork runs on this thread, so the EMPTY run has posted before this check, and the two
        // failed runs posted nothing.
        assertEquals(Arrays.asList("EMPTY:null0null"), seen);
    }
}
