/*
 * Checks that crashes and rejected tasks on the library's executor reach the module's listeners,
 * and when the core state hands out debug settings. setUp resets the library and points the
 * module's uncaughtListener at the shared heard list, where it records the crashing thread. Later
 * tests either start the core through the factory or build a bare NotifyModule state and change
 * its ready, context and handler fields directly.
 */
package ru.pelraro.notify.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.utils.CrashReporter;
import lanrabex.wiring.DebugSettings;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationFactory;

@RunWith(RobolectricTestRunner.class)
public class ModuleCrashHandlingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Records the thread that threw, so the first test can check that it was the library's
        // background worker.
        NotifyFacade.getModule().uncaughtListener = (thread, error) -> heard.add(thread);
    }

    @Test
    public void crashOfALibraryThreadReachesTheListenerAndBecomesAnEvent() throws Exception {
        NotificationFactory.getInstance(app);
        final AtomicReference<String> event = new AtomicReference<>();
        NotifyCore.instance.apiComponent.eventManagerProvider.get().addListener(
                Collections.singletonList("UnhandledException"), (key, value, time) -> event.set(value));
        NotifyCore.instance.getBackgroundWorker().execute(() -> {
            throw new IllegalStateException("boom");
        });
        TestSupport.await("event", () -> event.get() != null);
        // The event value is expected to begin with the exception's toString text.
        assertTrue(event.get(), event.get().startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(((Thread) heard.get(0)).getName().startsWith("notify_core_background_worker"));
    }

    @Test
    public void rejectionIsReportedOnlyFromARunningExecutor() {
        NotificationFactory.getInstance(app);
        // From here on, CrashReporter also appends whatever it reports to heard.
        CrashReporter.listener = heard::add;
        final ThreadPoolExecutor pool = NotifyCore.instance.getBackgroundWorker();
        pool.shutdown();
        // Once the executor has been shut down, a rejected task must not be reported.
        pool.execute(() -> { });
        assertTrue(heard.isEmpty());

        final ThreadPoolExecutor running = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // A rejection from an executor that is still running must be reported: heard should then
        // hold a null entry followed by an IllegalStateException.
        NotifyFacade.getModule().rejectionHandler.rejectedExecution(() -> { }, running);
        running.shutdown();
        assertEquals(2, heard.size());
        assertNull(heard.get(0));
        assertTrue(heard.get(1) instanceof IllegalStateException);
    }

    @Test
    public void debugSettingsAreOnTheCoreHandlerOnceReady() {
        NotificationFactory.getInstance(app);
        final NotifyModule.CoreState state = NotifyFacade.getState();
        // Until ready is set, no debug settings are given out.
        assertNull(state.getDebugSettings());
        state.ready = true;
        final DebugSettings debugSettings = (DebugSettings) state.getDebugSettings();
        assertSame(NotifyCore.instance.getDispatcher(), debugSettings.handler);
        // The second call returns the same instance, so it is created once and then cached.
        assertSame(debugSettings, state.getDebugSettings());
    }

    @Test
    public void debugSettingsNeedAllOfReadyContextAndHandler() {
        // A bare module state that no factory has prepared, so each of its three conditions can be
        // set by hand.
        final NotifyModule.CoreState state = new NotifyModule().state;
        state.ready = true;
        state.context = app;
        assertNull(state.getDebugSettings());
        state.handler = new Handler(Looper.getMainLooper());
        state.context = null;
        assertNull(state.getDebugSettings());
        state.context = app;
        state.ready = false;
        assertNull(state.getDebugSettings());
        state.ready = true;
        // Only with ready, context and handler all set does it return DebugSettings.
        assertTrue(state.getDebugSettings() instanceof DebugSettings);
    }
}
