/*
 * Sends push payloads through NotifyFacade.handlePushMessage and checks which ones are passed on
 * over the bus, which push statuses are raised as events, and which delivery reports reach the
 * stub server. setUp wires a bus listener and an event listener that both append strings to the
 * shared seen list. Each test then pushes, waits for an expected entry to show up in that list,
 * and asserts on the whole list, on the stub's received requests, or on the stored events. The
 * helpers build the push data and read the ids of passed-on messages back out of seen.
 */
package ru.pelraro.lanrabex.gcm;

import static lanrabex.bus.BusMessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import lanrabex.bus.BusMessageType;
import lanrabex.storage.InstallationStore;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

@RunWith(RobolectricTestRunner.class)
public class PushIntakeTest {

    /**
     * A notification block whose landingId "l" names one landing of type OPEN_MAIN; the first test
     * expects it to be reported as PushReceivedLandingType=OPEN_MAIN.
     */
    private static final String LANDINGS = "\"notification\":{\"landingId\":\"l\",\"landings\":{\"l\":{\"type\":\"OPEN_MAIN\"}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bus and event listeners add to this list while the test thread polls and iterates it in
     * await and posted, so it is a concurrent list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private NotifyServerStub server;
    private NotifyCore core;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the stub server and factory start, so each test begins with no core or
        // state left from an earlier test.
        TestSupport.reset();
        server = TestSupport.startServer();
        // Called only for its effect: NotifyCore.instance is read on the next line, after the
        // factory has been built.
        NotificationFactory.getInstance(app);
        core = NotifyCore.instance;
        core.getBus().register(Arrays.asList(GCM_SERVER_INFO_RECEIVED, GCM_FETCHER_INFO_RECEIVED,
                NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, NOTIFY_API_SETTINGS_UPDATE_NOW, NOTIFY_INAPP_FETCH_DATA), m -> {
            // Only NotifyGcmMessage payloads add a suffix, so a message with id n1 is stored as
            // "NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDn1" and the other four types are stored as their
            // bare names.
            final String arg = m.obj instanceof NotifyGcmMessage ? ((NotifyGcmMessage) m.obj).getId() : "";
            // m.what is used as an ordinal into BusMessageType.values() to get the type's name.
            seen.add(BusMessageType.values()[m.what] + arg);
            return false;
        });
        core.apiComponent.eventManagerProvider.get().addListener(Arrays.asList("PushStatus", "PushReceivedType",
                "PushReceivedLandingType"), (key, value, time) -> seen.add(key + "=" + value));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * from may be null; the first test sends one that way and still expects it to be handled.
     */
    private void push(String from, Map<String, String> data) {
        NotifyFacade.handlePushMessage(app, from, data);
    }

    /** A push from the library's own sender carrying the given lanrabex_data. */
    private void push(String json) {
        // Wraps the JSON under the lanrabex_data key and sends it from TestSupport.SERVER_ID.
        push(TestSupport.SERVER_ID, Collections.singletonMap("lanrabex_data", json));
    }

    /**
     * Arguments are read as key, value pairs, so data("a", "1", "b", "2") gives {a=1, b=2}; an odd
     * count throws at i + 1.
     */
    private static Map<String, String> data(String... keysAndValues) {
        final Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * Returns the ids of passed-on messages in the order they were seen;
     * "NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDx2" yields "x2".
     */
    private List<String> posted() {
        final List<String> ids = new ArrayList<>();
        for (String item : seen) {
            if (item.startsWith("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED")) {
                ids.add(item.substring("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED".length()));
            }
        }
        return ids;
    }

    private void await(String what) throws InterruptedException {
        // The failure text is built once, so it shows seen as it stood when the wait began, not
        // when it timed out.
        TestSupport.await(what + " in " + seen, () -> seen.contains(what));
    }

    @Test
    public void pushesOfEachTypeArePostedOnAndDeliveryIsReported() throws Exception {
        // A null sender with server_info and fetcher_info alongside lanrabex_data must still be
        // handled and must raise both info messages.
        push(null, data("lanrabex_data", "{\"id\":\"n1\",\"meta\":\"m1\",\"type\":\"NOTIFICATION\",\"reportDelivery\":true,"
                + LANDINGS + "}", "server_info", "{}", "fetcher_info", "{}"));
        await("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDn1");
        assertTrue(seen.containsAll(Arrays.asList("GCM_SERVER_INFO_RECEIVED", "GCM_FETCHER_INFO_RECEIVED",
                "PushReceivedType=NOTIFICATION", "PushStatus=Delivered", "PushReceivedLandingType=OPEN_MAIN")));
        push("{\"id\":\"i1\",\"type\":\"INAPP\"}");
        await("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDi1");
        push("{\"id\":\"b1\",\"meta\":\"m2\",\"type\":\"BANNER\",\"reportDelivery\":true}");
        await("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDb1");
        // A PING is not expected to be passed on; it should trigger a settings update and a
        // PingReceived status instead.
        push("{\"id\":\"p1\",\"meta\":\"m3\",\"type\":\"PING\"}");
        await("NOTIFY_API_SETTINGS_UPDATE_NOW");
        await("PushStatus=PingReceived");
        push("{\"id\":\"f1\",\"type\":\"FETCH_CONTENT\"}");
        await("NOTIFY_INAPP_FETCH_DATA");
        final List<String> reports = new ArrayList<>();
        // Only the pushes with reportDelivery (meta m1 and m2) are expected at /push_status; if a
        // third report arrives before the wait ends, the assertion below fails.
        TestSupport.await("push statuses", () -> {
            reports.clear();
            for (NotifyServerStub.Received request : server.received) {
                if (request.path.equals("/push_status")) {
                    reports.add(request.json().get("meta").getAsString() + request.json().get("status").getAsString());
                }
            }
            return reports.size() >= 2;
        });
        assertEquals(Arrays.asList("m1Delivered", "m2Delivered"), reports);
        final List<String> pingKeys = new ArrayList<>();
        // pingKeys is not cleared between polls, so the assertion below also requires that the
        // first successful query finds exactly one PingReceived event, keyed by meta m3.
        TestSupport.await("stored PingReceived", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            for (Event event : core.apiComponent.eventManagerProvider.get().queryTemporaryEventsSync(100, null)) {
                if ("PingReceived".equals(event.value)) {
                    pingKeys.add(event.key);
                }
            }
            return !pingKeys.isEmpty();
        });
        assertEquals(Arrays.asList("m3"), pingKeys);
    }

    @Test
    public void serverInfoSetsFeaturesUploadIntervalAndServerTimeForTtl() throws Exception {
        // The server clock runs one hour ahead, so a push stamped now is one hour old on the
        // server's clock.
        final long now = System.currentTimeMillis(), ahead = 3600_000L;
        final String sentNow = "\"serverTimestamp\":" + now + ",\"type\":\"NOTIFICATION\",";
        // t1 has a 30-minute ttl and is one hour old, so it expires and is dropped.
        push(TestSupport.SERVER_ID, data("server_info", "{\"time\":" + (now + ahead)
                + ",\"upload_interval\":5000,\"features\":{\"a\":false,\"b\":true}}",
                "lanrabex_data", "{\"id\":\"t1\",\"ttl\":1800," + sentNow + LANDINGS + "}"));
        // t2 also expires, but silentShowExpired is expected to let it through; it still counts as
        // one of the two TtlExpired statuses.
        push("{\"id\":\"t2\",\"ttl\":1800," + sentNow + LANDINGS.replace("{\"landingId", "{\"silentShowExpired\":true,\"landingId") + "}");
        // t4 has a 2-hour ttl, which is more than its one-hour age, so it is passed on.
        push("{\"id\":\"t4\",\"ttl\":7200," + sentNow + LANDINGS + "}");
        await("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDt4");
        assertEquals(Arrays.asList("t2", "t4"), posted());
        assertEquals(2, Collections.frequency(seen, "PushStatus=TtlExpired"));
        final NotifyApiSettings settings = core.apiComponent.settingsProvider.get();
        assertFalse(settings.isFeatureEnabled("a"));
        // Feature c is absent from server_info and is still expected to be enabled.
        assertTrue(settings.isFeatureEnabled("b") && settings.isFeatureEnabled("c"));
        assertEquals(Long.valueOf(5000), settings.getUploadEventsTimeout());
        // Server time for local 0 should be about one hour, within a one-minute tolerance.
        assertEquals(ahead, settings.convertToServerTimeStamp(0), 60_000);
    }

    @Test
    public void refusedPushesAreCountedAndNotPostedOn() throws Exception {
        final String instance = NotificationFactory.getInstance(app).getInstanceId();
        InstallationStore.installationFile.delete();
        push("{\"id\":\"n0\",\"type\":\"INAPP\"}");
        InstallationStore.install(app);
        push("other-sender", data("lanrabex_data", "{\"id\":\"s1\",\"type\":\"INAPP\"}"));
        // server_info with no lanrabex_data must still raise its bus message, and this is the only
        // one the test expects.
        push(TestSupport.SERVER_ID, data("server_info", "{}"));
        push("{\"type\":\"INAPP\"}");
        push("{\"id\":\"x1\",\"instanceId\":\"other\",\"type\":\"INAPP\"}");
        push("{\"id\":\"x2\",\"instanceId\":\"" + instance + "\",\"type\":\"INAPP\"}");
        push("{\"id\":\"x2\",\"type\":\"INAPP\"}");
        push("{\"id\":\"t1\",\"serverTimestamp\":1000,\"ttl\":1,\"type\":\"INAPP\"}");
        push("{\"id\":\"t1\",\"type\":\"INAPP\"}");
        push("not json");
        push("{\"id\":\"e1\",\"type\":\"NOTIFICATION\"}");
        push("{\"id\":\"e2\",\"type\":\"UNKNOWN\"}");
        push("{\"id\":\"last\",\"type\":\"INAPP\"}");
        await("NOTIFY_GCM_HANDLER_MESSAGE_RECEIVEDlast");
        // Of the pushes above, only x2 with the matching instanceId and the final one are expected
        // to be passed on.
        assertEquals(Arrays.asList("x2", "last"), posted());
        assertEquals(1, Collections.frequency(seen, "GCM_SERVER_INFO_RECEIVED"));
        final StringBuilder counts = new StringBuilder();
        for (String stat : Arrays.asList("EmptyMeta", "InstanceNotMatched", "Duplicate", "TtlExpired", "JsonError",
                "FormatError", "GeneralError")) {
            counts.append(Collections.frequency(seen, "PushStatus=" + stat));
        }
        // The digits are the counts of the statuses in the list order above, so the third digit,
        // 2, is the Duplicate count.
        assertEquals("1121111", counts.toString());
    }
}
