/*
 * Covers the remaining public NotificationApi calls: last user id, device id tracking, instance
 * id, listener checks, tracking names, handed-out managers, user properties and error reports.
 * setUp resets static state, builds the API and registers one listener for four keys that records
 * each key's latest value in heard. Tests poll heard with TestSupport.await because events arrive
 * on the core worker.
 */
package ru.pelraro.lanrabex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import lanrabex.component.DefaultNotifyApiComponent;
import lanrabex.logging.ErrorReporter;
import lanrabex.tracking.TrackingNameEntry;
import lanrabex.utils.CrashReporter;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.storage.eventsdb.Event;

@RunWith(RobolectricTestRunner.class)
public class PublicApiRestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Concurrent because the listener writes from the worker thread while the test thread reads. A
     * later event with the same key replaces the earlier value.
     */
    private final Map<String, String> heard = new ConcurrentHashMap<>();
    private NotificationApi api;
    private DefaultNotifyApiComponent graph;

    @Before
    public void setUp() {
        TestSupport.reset();
        api = NotificationFactory.getInstance(app);
        graph = NotifyCore.instance.apiComponent;
        graph.eventManagerProvider.get().addListener(Arrays.asList("SilentException", "UnhandledException",
                "plan", "age"), (key, value, time) -> heard.put(key, String.valueOf(value)));
    }

    /**
     * Returns the id and time the callback receives, blocking until the asynchronous answer
     * arrives or the ten-second await fails.
     */
    private Object[] lastUserId() throws InterruptedException {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        api.getLastUserId((id, time) -> answer.set(new Object[]{id, time}));
        TestSupport.await("user id answer", () -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void userIdIsAnsweredWithItsTimeAndNullsBeforeAny() throws Exception {
        // Before any setUserId, both the id and the time are null.
        assertTrue(Arrays.equals(new Object[]{null, null}, lastUserId()));
        final long before = System.currentTimeMillis();
        api.setUserId("u1", true);
        final Object[] answer = lastUserId();
        assertEquals("u1", answer[0]);
        // The stored time is taken no earlier than the call, so it is at least the time read
        // before it.
        assertTrue((Long) answer[1] >= before);
        api.setUserId("u2", false);
        // The id is stored whichever boolean is passed.
        assertEquals("u2", lastUserId()[0]);
    }

    @Test
    public void deviceIdTrackingIsStoredSyncAndAsync() throws Exception {
        api.allowDeviceIdTracking(false, true);
        // Here the value is readable from the settings store as soon as the call returns.
        assertEquals("0", graph.settingsProvider.get().store.getValue("device_id_tracking"));
        api.allowDeviceIdTracking(true, false);
        // With these arguments the value reaches the NOTIFY_API_SETTINGS file later, so it is
        // polled.
        TestSupport.await("tracking on", () -> "1".equals(app.getSharedPreferences("NOTIFY_API_SETTINGS", 0)
                .getString("device_id_tracking", null)));
    }

    @Test
    public void instanceIdStaysAcrossCallsAndRestarts() {
        final String id = api.getInstanceId();
        assertNotNull(id);
        assertEquals(id, api.getInstanceId());
        // reset clears only in-memory state, so the new instance must read the same id back from
        // storage.
        TestSupport.reset();
        assertEquals(id, NotificationFactory.getInstance(app).getInstanceId());
    }

    @Test
    public void nullListenersAreRefused() {
        // Each call must throw IllegalArgumentException with this exact message. Reaching fail()
        // means nothing was thrown.
        for (Runnable call : Arrays.<Runnable>asList(() -> api.getPushToken(null), () -> api.getLastUserId(null))) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("Listener must be non null", expected.getMessage());
            }
        }
    }

    @Test
    public void trackingNamesAndHandedOutParts() {
        final TrackingNameEntry entry = new TrackingNameEntry();
        final NotificationApiImpl impl = (NotificationApiImpl) api;
        // An entry installed before the call must receive the same map object, as the assertSame
        // checks below require.
        impl.trackingNames.entry = entry;
        final Map<Class, String> names = Collections.singletonMap(Application.class, "App");
        api.setTrackingNameMap(names);
        assertSame(names, impl.trackingNames.nameMap);
        assertSame(names, entry.nameMap);
        // The getters hand out the component graph's own objects.
        assertSame(graph.debugProvider.get(), api.getNotifyManagerDebug());
        assertSame(graph.downloadManagerProvider.get(), api.getNotifyDownloadManager());
    }

    @Test
    public void userPropertiesBecomePropertyEventsOrAllAreRefused() throws Exception {
        final List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
        final UserPropertyApi.OnResultListener listener = new UserPropertyApi.OnResultListener() {
            public void onSuccess() { outcomes.add("ok"); }
            public void onFailure(Exception error) { outcomes.add("failed"); }
        };
        // The 201-character value makes the whole list fail, so age=30, though short, is not
        // recorded either.
        api.setUserProperty(Arrays.asList(new UserProperty("age", 30),
                new UserProperty("plan", new String(new char[201]))), listener);
        api.setUserProperty(new UserProperty("plan", "gold"), listener);
        TestSupport.await("two outcomes", () -> outcomes.size() == 2);
        // Outcomes arrive in call order: failed for the list, ok for the single property.
        assertEquals(Arrays.asList("failed", "ok"), outcomes);
        assertNull(heard.get("age"));
        assertEquals("gold", heard.get("plan"));
        // Moving the clock past the 500 ms storage delay lets the plan event reach the temporary
        // table.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        final List<Event> stored = graph.eventManagerProvider.get().queryTemporaryEventsSync(10, null);
        assertEquals(1, stored.size());
        assertEquals("plan", stored.get(0).category);
        assertTrue(Event.isProperty(stored.get(0).flags));
    }

    private void awaitEvent(String key, Predicate<String> value) throws InterruptedException {
        // A missing key reads as an empty string, so the predicate never sees null.
        TestSupport.await(key, () -> value.test(heard.getOrDefault(key, "")));
    }

    @Test
    public void silentAndUnhandledExceptionsBecomeEvents() throws Exception {
        // SilentException values are prefixed with the reporting thread's name.
        final String thread = Thread.currentThread().getName() + ": ";
        ErrorReporter.report("T", "failed", new RuntimeException("timeout", new java.io.IOException()));
        // The value keeps the message and appends the cause's class in brackets.
        awaitEvent("SilentException", (thread + "timeout (java.io.IOException)")::equals);
        ErrorReporter.report("T", "no cause", null);
        awaitEvent("SilentException", (thread + "Throwable is null")::equals);

        CrashReporter.listener.onUnhandledException(new IllegalStateException("short"));
        // Unhandled exceptions are recorded as their stack trace text.
        awaitEvent("UnhandledException", v -> v.startsWith("java.lang.IllegalStateException: short\n\tat "));
        CrashReporter.listener.onUnhandledException(new IllegalStateException(new String(new char[600]).replace('\0', 'x')));
        // The 33-character header "java.lang.IllegalStateException: " plus 600 x's exceeds 500.
        // The value is cut to its first 500 characters, 33 + 467 x's, so it still ends in x.
        awaitEvent("UnhandledException", v -> v.length() == 500 && v.endsWith("xxx"));
    }
}
