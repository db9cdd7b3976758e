/*
 * Checks how event storage merges equal events, validates temp-id ranges, trims the perm table
 * during upload, and keeps events in memory when the database cannot be opened. start() is kept
 * out of setUp so that a test can seed or block the database file before the library opens it. The
 * tests read results back through the event manager, TestSupport.storedEvents, or the stub
 * server's received requests.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.component.EventManager;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

/**
 * EventStorage's rules: merging equal events, id ranges, the perm table's size and the in-memory
 * buffer that keeps events while the database fails.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsStorageRulesTest {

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
     * Builds the API and looks up the event manager; tests call it only after they have prepared
     * the database file.
     */
    private void start() {
        api = NotificationFactory.getInstance(app);
        events = NotifyCore.instance.apiComponent.eventManagerProvider.get();
    }

    private static boolean has(List<Event> list, String category) {
        return list.stream().anyMatch(event -> category.equals(event.category));
    }

    @Test
    public void equalEventsCollectedTogetherAreMergedIntoOneRow() {
        start();
        api.collectEvent("n", 5);
        api.collectEvent("n", 7);
        api.collectEvent("n", -2);
        api.collectEvent("s", "v");
        api.collectEvent("s", "v");
        api.collectEvent("s", "w");
        api.setProperty("s", "v");
        // Flushes before querying so all seven calls have reached the temporary table.
        TestSupport.flush();
        // A TreeSet sorts the rows, so the order in which the query returns them does not matter.
        final TreeSet<String> rows = new TreeSet<>();
        for (Event e : events.queryTemporaryEventsSync(100, null)) {
            rows.add(e.category + e.value + e.flags + "x" + e.count + " " + e.minValue + "," + e.maxValue + ","
                    + e.sumValue);
        }
        // Numeric n merges into one row with count 3, min -2, max 7 and sum 10 (5 + 7 - 2). The
        // two s/v collects merge to count 2, s/w stays apart, and the setProperty s/v row carries
        // flags 2, so it is not merged with them.
        assertEquals("[nnull0x3 -2,7,10, sv0x2 null,null,null, sv2x1 null,null,null, sw0x1 null,null,null]",
                rows.toString());
    }

    private static Event withIds(Long... ids) {
        final Event event = Event.obtain();
        // No ids gives null tempIds, not an empty list.
        event.tempIds = ids.length == 0 ? null : new LinkedList<>(Arrays.asList(ids));
        return event;
    }

    @Test
    public void contiguousRangeIsOneUnbrokenRunOfTempIds() {
        start();
        final EventStorage storage = NotifyCore.instance.apiComponent.eventStorageProvider.get();
        // {4,5} followed by {6} forms one run. The next case shows that order within an event does
        // not matter and that a repeated 4 is accepted. {4} and {6} leave a gap, so that case is
        // false.
        assertTrue(storage.isContiguousRange(Arrays.asList(withIds(4L, 5L), withIds(6L)), new TreeSet<>()));
        assertTrue(storage.isContiguousRange(Arrays.asList(withIds(5L, 4L), withIds(4L)), new TreeSet<>()));
        assertFalse(storage.isContiguousRange(Arrays.asList(withIds(4L), withIds(6L)), new TreeSet<>()));
        try {
            storage.isContiguousRange(Arrays.asList(withIds(7L), withIds()), new TreeSet<>());
            throw new AssertionError("an event without temp ids is no database row");
        } catch (IllegalStateException expected) {
            // refused
        }
    }

    @Test
    public void uploadTrimsPermTableToTheNewest1000Rows() throws Exception {
        final SQLiteDatabase db = new EventsDbHelper(app).getWritableDatabase();
        // Seeds 1005 Old rows with timestamps 1 through 1005 before the library opens the
        // database.
        for (int i = 1; i <= 1005; i++) {
            db.execSQL("INSERT INTO perm_events (stream_id, category, timestamp, count, flags)"
                    + " VALUES (?, ?, ?, ?, ?)", new Object[]{"s", "Old", i, 1, 0});
        }
        db.close();
        start();
        api.collectEvent("Kept", "1");
        TestSupport.firstReport();
        NotifyFacade.getState().ready = true;
        TestSupport.await("uploaded kept", () -> has(TestSupport.storedEvents(api), "Kept"));
        final List<Event> stored = TestSupport.storedEvents(api);
        // 1005 seeded rows plus Kept make 1006; keeping the newest 1000 drops timestamps 1 to 6,
        // so the oldest kept row has timestamp 7.
        assertEquals(1000, stored.size());
        assertEquals(7L, stored.get(0).timestamp);
    }

    @Test
    public void eventsCollectedWhileDatabaseFailsAreUploadedFromMemory() throws Exception {
        final File db = app.getDatabasePath(EventsDbHelper.DATABASE_NAME);
        // A directory containing a file at the database path keeps the database from being opened,
        // which forces storage to fall back on memory.
        assertTrue(db.mkdirs() && new File(db, "blocker").createNewFile());
        start();
        // the count query that fails at start may become an event: let both workers be done with it
        final CountDownLatch queried = new CountDownLatch(1);
        // The countDown is queued on the storage worker's handler, so it runs only after the work
        // posted there before it.
        NotifyCore.instance.apiComponent.eventStorageProvider.get().worker.getHandler().post(queried::countDown);
        assertTrue(queried.await(10, TimeUnit.SECONDS));
        TestSupport.flush();
        api.collectEvent("Mem", "1");
        TestSupport.firstReport();
        TestSupport.await("upload", () -> server.received.stream().anyMatch(r -> r.body.contains("\"Mem\"")));
        // After the upload, Mem must also be gone from the in-memory events.
        TestSupport.await("removed from memory", () -> !has(events.queryTemporaryEventsSync(100, null), "Mem"));
        // The directory is still in place, so the database was never created over it.
        assertTrue(db.isDirectory());
    }
}
