package ru.pelraro.lanrabex;

import android.os.Handler;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSystemClock;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.storage.InstallationStore;
import lanrabex.utils.CrashReporter;
import lanrabex.wiring.NotifyCore;
import lanrabex.wiring.PlatformManagerResolver;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

/**
 * Resets the library's process-wide state between tests and waits for asynchronous outcomes.
 */
public final class TestSupport {

    public static final String SERVER_ID = "test-sender";

    public static void reset() {
        NotifyFacade.moduleInstance = null;
        NotifyFacade.component = null;
        NotifyFacade.initialized = false;
        NotifyFacade.pendingTasks.clear();
        NotifyFacade.serverId = SERVER_ID;
        NotifyCore.instance = null;
        CrashReporter.listener = null;
        PlatformManagerResolver.managers = null;
        InstallationStore.installationFile = null;
    }

    /** Starts the notification server stand-in and points the library's config at it. */
    public static NotifyServerStub startServer() throws IOException {
        final NotifyServerStub server = new NotifyServerStub().start();
        NotifyFacade.getState().config = new NotifyApiConfig(server.url());
        return server;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Returns once the core worker has handled the messages queued before. */
    public static void flush() {
        NotifyCore.instance.postAndWait(MessageBusUtils.createMessage(BusMessageType.EMPTY, (Object) null));
    }

    /** Waits until the handler holds a message of the type, then moves the fake clock on. */
    public static void advanceWhenQueued(Handler handler, BusMessageType type, long ms) throws InterruptedException {
        await(type.name(), () -> handler.hasMessages(type.ordinal()));
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Lets the events collected so far reach storage (500 ms) and the first report (20 s) upload them. */
    public static void firstReport() throws InterruptedException {
        flush();
        advanceWhenQueued(NotifyCore.instance.apiComponent.eventStorageProvider.get().worker.getHandler(),
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT, 500);
        advanceWhenQueued(NotifyCore.instance.getDispatcher(), BusMessageType.EVENT_MANAGER_FIRST_REPORT, 20000);
    }

    /** What api.queryStoredEvents answers. */
    public static List<Event> storedEvents(NotificationApi api) {
        final CompletableFuture<List<Event>> answer = new CompletableFuture<>();
        api.queryStoredEvents(answer::complete);
        return answer.orTimeout(10, TimeUnit.SECONDS).join();
    }
}
