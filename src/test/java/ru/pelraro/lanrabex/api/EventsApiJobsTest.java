/*
 * Each test resets static state and starts a new notification server before building the API.
 * Events then go from the public NotificationApi through the EventManager, its storage worker and
 * the dispatcher. Delays are crossed by advancing Robolectric's clock once the expected message is
 * queued. Results are read from the temporary events table, the server's received count, wake
 * locks, alarms and preferences.
 */
package ru.pelraro.lanrabex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import lanrabex.bus.BusMessageType;
import lanrabex.component.EventListener;
import lanrabex.component.EventManager;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsDbHelper;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

/**
 * The events jobs through the public API: collect, listeners, upload (first report, immediate
 * event, 12-hour alarm) and the query of stored events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsApiJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotifyServerStub server;
    private NotificationApi api;
    private EventManager events;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * getInstance creates NotifyCore.instance, and the EventManager comes from its component
     * graph. This must run after setUp, and the last test seeds the database before calling it.
     */
    private void start() {
        api = NotificationFactory.getInstance(app);
        events = NotifyCore.instance.apiComponent.eventManagerProvider.get();
    }

    /**
     * Renders each event as category:flags:value plus the properties map, then sorts and
     * space-joins them, so assertions do not depend on storage order.
     */
    private static String describe(List<Event> list) {
        return list.stream().map(e -> e.category + ":" + e.flags + ":" + e.value
                + (e.properties == null ? "" : e.properties)).sorted().collect(Collectors.joining(" "));
    }

    @Test
    public void everyCollectFormReachesTempEventsWithItsFlags() {
        start();
        final Map<String, Object> two = new TreeMap<>();
        two.put("1", 1);
        two.put("2", "s");
        final Bundle bundle = new Bundle();
        bundle.putString("x", "b");
        api.collectEvent("a");
        api.collectEvent("b", true);
        api.collectEvent("c", Collections.singletonMap("k", "v"));
        api.collectEvent("d", "v", Collections.singletonMap("k", "v"), true);
        api.collectEvent("e", bundle);
        api.collectEventParams("f", Collections.singletonMap("k", "v"));
        api.collectEventObjects("g", two);
        api.collectEventBatch(two);
        api.setProperty("p", "v");
        api.setPropertyBatch(Collections.singletonMap("q", "v"));
        api.setPropertyParams("r", Collections.singletonMap("k", "v"));
        api.setPropertyObjects("s", two);
        // A 201-character value is dropped: no tooLong entry appears in the expected string.
        api.collectEvent("tooLong", "x".repeat(201));
        TestSupport.flush();
        // Plain events carry flag 0, a true boolean argument gives 4, and every setProperty form
        // gives 2. A named map expands into one event per key with the key appended to the name,
        // e.g. collectEventObjects("g", two) gives g1 and g2. collectEventBatch uses the keys
        // alone (1 and 2). A map passed to collectEvent becomes the [k=v] properties suffix.
        assertEquals("1:0:null 2:0:s a:0:null b:4:null c:0:null[k=v] d:4:v[k=v] ex:0:b fk:0:v g1:0:null g2:0:s"
                        + " p:2:v q:2:v rk:2:v s1:2:1 s2:2:s",
                describe(events.queryTemporaryEventsSync(100, null)));
    }

    @Test
    public void listenersHearTheirEventsUntilRemoved() {
        start();
        final List<String> heard = new CopyOnWriteArrayList<>();
        final EventListener listener = (key, value, time) -> heard.add(key + "=" + value);
        events.addListener(Arrays.asList("x", "y"), listener);
        // The same listener is now registered twice for x, so each x event is heard twice. z,
        // never registered, is not heard.
        events.addListener(Collections.singletonList("x"), listener);
        api.collectEvent("x", "1");
        api.collectEvent("y", 2);
        api.collectEvent("z", 3);
        TestSupport.flush();
        assertEquals(Arrays.asList("x=1", "x=1", "y=2"), heard);
        // Removing the pair x,y leaves one x registration and none for y, so x=4 is heard once and
        // y=5 not at all.
        events.removeEventList(Arrays.asList("x", "y"), listener);
        api.collectEvent("x", "4");
        api.collectEvent("y", 5);
        TestSupport.flush();
        assertEquals(Arrays.asList("x=1", "x=1", "y=2", "x=4"), heard);
    }

    @Test
    public void firstReportUploadsTempEventsAndKeepsThemAsStored() throws Exception {
        start();
        api.collectEvent("Up", "1");
        api.setProperty("Prop", "v");
        TestSupport.firstReport();
        // The event and the property together make the expected count of 2.
        TestSupport.await("upload", () -> server.eventsReceived() == 2);
        TestSupport.await("tmp_events empty", () -> events.queryTemporaryEventsSync(10, null).isEmpty());
        // queryStoredEvents answers only when the state is ready (see the last test), so the flag
        // is set before querying.
        NotifyFacade.getState().ready = true;
        assertEquals("Prop:2:v Up:0:1", describe(TestSupport.storedEvents(api)));
    }

    @Test
    public void immediateEventHoldsWakeLockUntilStoredReportsIn10sAndIsClearedByUpload() throws Exception {
        start();
        // true marks the event immediate, the flag-4 case in the first test.
        api.collectEvent("Now", true);
        TestSupport.flush();
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is taken at once, before the 500 ms storage delay has passed.
        assertTrue(lock.isHeld());
        TestSupport.advanceWhenQueued(events.storage.get().worker.getHandler(),
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT, 500);
        // The lock is released only after the delayed storage collect has run.
        TestSupport.await("lock released", () -> !lock.isHeld());
        // For an immediate event the report comes 10 s later, instead of the 20 s used by
        // TestSupport.firstReport.
        TestSupport.advanceWhenQueued(NotifyCore.instance.getDispatcher(),
                BusMessageType.EVENT_MANAGER_FIRST_REPORT, 10000);
        TestSupport.await("upload", () -> server.eventsReceived() == 1);
        // A successful upload removes the events_has_immediate preference.
        TestSupport.await("flag cleared", () -> events.preferences.get().getValue("events_has_immediate") == null);
    }

    @Test
    public void twelveHourAlarmReachesTheBusAndReports() throws Exception {
        start();
        api.collectEvent("Alarm");
        TestSupport.flush();
        // Dates the last report to 1 ms after the epoch, far older than the 12-hour period.
        events.preferences.get().putValue("events_last_report", 1L).commit();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        // 43,200,000 ms is 12 h × 3,600,000 ms.
        assertEquals(43200000L, alarm.interval);
        // Sending the PendingIntent queues a broadcast on the main looper, and idle() delivers it
        // so it can reach the bus.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await("upload", () -> server.eventsReceived() == 1);
        assertTrue(server.received.get(0).body.contains("\"Alarm\""));
    }

    @Test
    public void queryStoredEventsAnswersPermRowsOnlyWhenReady() throws Exception {
        // Rows are written straight into perm_events before the API starts. The second row uses
        // flags 2, the property flag seen in the first test.
        final SQLiteDatabase db = new EventsDbHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO perm_events (stream_id, category, value, timestamp, count, flags)"
                + " VALUES (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)",
                new Object[]{"s", "Kept", "1", 1, 1, 0, "s", "Prop", "v", 2, 1, 2});
        db.close();
        NotifyFacade.getState().ready = true;
        start();
        assertEquals("Kept:0:1 Prop:2:v", describe(TestSupport.storedEvents(api)));
        NotifyFacade.getState().ready = false;
        // When not ready, the listener gets null rather than an empty list.
        assertNull(TestSupport.storedEvents(api));
    }
}
