/*
 * Checks that RequestManager holds on to an events upload it could not send and sends it again:
 * once the network is back, and at the next start after a reset. Each test runs its own
 * NotifyServerStub and sets the state's config to the stub's url. It then reads the pending
 * request's id and expects the stub to receive a request with that same id. Both tests end by
 * waiting for the temporary events table to be empty.
 */
package ru.pelraro.notify.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

/**
 * RequestManager keeps an events upload that could not be sent and sends it again: when the
 * network is back, and at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsRequestRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotifyServerStub server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new NotifyServerStub().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void offlineUploadIsSentWhenNetworkStateWorkerSeesNetworkAgain() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be restored later, after the test has gone offline.
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The config is set before the factory starts, so uploads go to this test's stub.
        NotifyFacade.getState().config = new NotifyApiConfig(server.url());
        NotificationFactory.getInstance(app).collectEvent("Offline");
        final NetworkManager network = NotifyCore.instance.apiComponent.networkManagerProvider.get();
        TestSupport.firstReport();
        TestSupport.await("network worker", () -> network.workerStartedAt != null);
        final RequestManager requests = NotifyCore.instance.apiComponent.requestExecutorProvider.get();
        // The key of the one pending entry is the upload's id, which the stub must later receive.
        final String id = requests.pending.keySet().iterator().next();
        Thread.sleep(5000);
        // After five seconds offline, nothing has been sent.
        assertTrue(server.received.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network should send the held upload exactly once.
        TestSupport.await("upload", () -> server.eventsReceived() == 1);
        assertEquals(id, server.received.get(0).json().get("id").getAsString());
        TestSupport.await("tmp_events empty", () -> NotifyCore.instance.apiComponent.eventManagerProvider.get()
                .queryTemporaryEventsSync(10, null).isEmpty());
    }

    @Test
    public void unfinishedUploadIsKeptAndSentAtNextStart() throws Exception {
        // No config points at the stub on this first start, and the test only waits for the
        // request to be stored.
        NotificationFactory.getInstance(app).collectEvent("Kept");
        TestSupport.firstReport();
        final RequestManager first = NotifyCore.instance.apiComponent.requestExecutorProvider.get();
        TestSupport.await("request kept", () -> first.storage.getValue(RequestManager.STORAGE_KEY) != null);
        final String id = first.pending.keySet().iterator().next();

        // The reset stands in for a restart; the stored request must survive it and be sent by the
        // new RequestManager.
        TestSupport.reset();
        NotifyFacade.getState().config = new NotifyApiConfig(server.url());
        NotificationFactory.getInstance(app);
        TestSupport.await("upload", () -> server.eventsReceived() == 1);
        assertEquals(id, server.received.get(0).json().get("id").getAsString());
        final RequestManager second = NotifyCore.instance.apiComponent.requestExecutorProvider.get();
        // Once the upload succeeds, its stored copy is removed.
        TestSupport.await("request finished", () -> second.storage.getValue(RequestManager.STORAGE_KEY) == null);
        TestSupport.await("tmp_events empty", () -> NotifyCore.instance.apiComponent.eventManagerProvider.get()
                .queryTemporaryEventsSync(10, null).isEmpty());
    }
}
