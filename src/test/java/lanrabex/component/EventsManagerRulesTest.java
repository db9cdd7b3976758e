/*
 * Robolectric tests of EventManager's rules: key and value length limits, the upload interval as
 * it depends on readiness, the server's setting and the immediate-event flag, and how
 * scheduleReport times a first report, a later check or an upload at once. Each test takes the
 * manager and its own preferences after TestSupport.reset, so the keys written here are the ones
 * the manager reads, and it moves time with ShadowSystemClock.
 */
package lanrabex.component;

import static lanrabex.component.EventManager.isValidEvent;
import static lanrabex.component.EventManager.isValidValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.system.ValueStorage;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * EventManager's rules: what is a valid event, the upload interval and how a report is planned.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsManagerRulesTest {

    private EventManager events;
    private ValueStorage prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        NotificationFactory.getInstance(RuntimeEnvironment.getApplication());
        events = NotifyCore.instance.apiComponent.eventManagerProvider.get();
        prefs = events.preferences.get();
    }

    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void validEventsKeepKeyAndValueLimits() {
        // Keys of 100 characters pass; a 101-character key or an empty one fails. Values and
        // parameter values are capped at 200 characters.
        assertTrue(isValidEvent("x".repeat(100), null, null, 0, true));
        assertFalse(isValidEvent("x".repeat(101), null, null, 0, true));
        assertFalse(isValidEvent("", null, null, 0, false));
        assertTrue(isValidEvent("k", "x".repeat(200), null, 0, false));
        assertFalse(isValidEvent("k", "x".repeat(201), null, 0, false));
        assertFalse(isValidEvent("k", null, Collections.singletonMap("p", "x".repeat(201)), 0, false));
        // For type 1 the limit is 500 characters; for type 0 even Long.MAX_VALUE passes.
        assertTrue(isValidValue(1, "x".repeat(500)));
        assertFalse(isValidValue(1, "x".repeat(501)));
        assertTrue(isValidValue(0, Long.MAX_VALUE));
        // an int[] is measured by its Arrays.toString text: 67 zeros make "[0, 0, ... 0]" of 201
        assertTrue(isValidValue(0, new int[66]));
        assertFalse(isValidValue(0, new int[67]));
        // AssertionError is an Error, not a RuntimeException, so it escapes the catch below and
        // fails the test if collectEvent returns normally.
        NotifyFacade.getState().strictMode = true;
        try {
            events.collectEvent("k", "x".repeat(201), null, null, 0);
            throw new AssertionError("strict mode must refuse an invalid event");
        } catch (RuntimeException expected) {
            // only strict mode throws; otherwise the event is dropped
        }
    }

    @Test
    public void uploadIntervalIsTheDefaultUnlessServerSetsLongerOrEventIsImmediate() {
        // Before the state is ready the interval is 600000 ms; once ready, the default is 60000.
        assertEquals(600000L, events.getUploadInterval());
        NotifyFacade.getState().ready = true;
        assertEquals(60000L, events.getUploadInterval());
        // Run in order: a server value of 30000 or -1 keeps the default and 120000 raises it;
        // postAndWait lets the manager handle each message before the check.
        for (long[] serverAndInterval : new long[][]{{30000, 60000}, {-1, 60000}, {120000, 120000}}) {
            NotifyCore.instance.postAndWait(MessageBusUtils.createMessage(BusMessageType.GCM_SERVER_INFO_RECEIVED,
                    "sender", "{\"upload_interval\":" + serverAndInterval[0] + "}"));
            assertEquals(serverAndInterval[1], events.getUploadInterval());
        }
        // The immediate flag wins over the 120000 just set by the server, giving 10000.
        prefs.putValue("events_has_immediate", 1L).commit();
        assertEquals(10000L, events.getUploadInterval());
    }

    @Test
    public void reportIsPlannedFromTheLastReportTime() throws Exception {
        final List<Integer> fired = new CopyOnWriteArrayList<>();
        NotifyCore.instance.getBus().register(Arrays.asList(BusMessageType.EVENT_MANAGER_FIRST_REPORT,
                BusMessageType.EVENT_MANAGER_CHECK_REPORT), (Message message) -> fired.add(message.what));
        // Handlers record message.what, so the first report is recognized by its type's ordinal.
        final int first = BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal();
        // first report: 20 s, with an immediate event 10 s
        for (long delay : new long[]{20000, 10000}) {
            events.scheduleReport();
            // scheduleReport stores a positive last report time at once.
            assertTrue(prefs.getLongValue("events_last_report", null) > 0);
            // One millisecond short of the delay nothing has fired; the last millisecond brings
            // the first report.
            advance(delay - 1);
            assertTrue(fired.isEmpty());
            advance(1);
            TestSupport.await("first report", () -> fired.size() == 1 && fired.get(0) == first);
            fired.clear();
            // With no last report time and the immediate flag set, the second pass expects a first
            // report after 10 s.
            prefs.removeValue("events_last_report").putValue("events_has_immediate", 1L).commit();
        }
        // within the interval (10 s, last report 4 s ago): a check in 6 s
        prefs.putValue("events_last_report", System.currentTimeMillis() - 4000).commit();
        events.scheduleReport();
        // The flag is still set, so the interval is 10 s and the check falls 6 s after a report
        // made 4 s ago: not at 5 s, but at 6 s.
        advance(5000);
        assertTrue(fired.isEmpty());
        advance(1000);
        TestSupport.await("check", () -> fired.size() == 1);
        // past the interval, or a report time ahead of the clock: upload at once
        for (long last : new long[]{System.currentTimeMillis() - 11000, System.currentTimeMillis() + 60000}) {
            prefs.putValue("events_last_report", last).commit();
            final long before = System.currentTimeMillis();
            events.scheduleReport();
            // Uploading at once rewrites the last report time to now, both for a time 11 s past
            // and for one 60 s ahead.
            assertTrue(prefs.getLongValue("events_last_report", null) >= before);
        }
    }
}
