/*
 * Verifies start-up. NotificationFactory.getInstance creates NotifyCore, whose bus delivers posted
 * messages on a thread named notify_core_worker. postAndWait from NotifyFacade returns only after
 * the handler has run, and the facade then reports itself installed. Tasks queued in
 * NotifyFacade.pendingTasks run once, on the first getApi call. TestSupport.reset clears the
 * static state before each test.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.NotifyFacade;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void startRunsBusOnCoreWorkerAndMarksInstalled() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertFalse(NotifyFacade.isInstalled(app));
        NotificationFactory.getInstance(app);
        // instance is set as a side effect of getInstance. Read before that call, it would still
        // be null after reset.
        final NotifyCore core = NotifyCore.instance;

        final AtomicReference<String> thread = new AtomicReference<>();
        final CountDownLatch posted = new CountDownLatch(1);
        final AtomicBoolean ranBeforeReturn = new AtomicBoolean();
        // One handler serves both posts: a null payload marks the asynchronous post, and the
        // string payload marks the blocking one.
        core.getBus().register(Collections.singletonList(BusMessageType.EMPTY), message -> {
            thread.set(Thread.currentThread().getName());
            if (message.obj == null) {
                posted.countDown();
            } else {
                ranBeforeReturn.set(true);
            }
            return true;
        });
        core.getBus().post(MessageBusUtils.createMessage(BusMessageType.EMPTY, (Object) null));
        // The handler runs on another thread, so the latch bounds the wait to five seconds instead
        // of assuming an order.
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        assertEquals("notify_core_worker", thread.get());

        NotifyFacade.getApi(app).postAndWait(MessageBusUtils.createMessage(BusMessageType.EMPTY, "wait"));
        // Nothing waits here. postAndWait must have run the handler before returning, or the flag
        // would still be false.
        assertTrue(ranBeforeReturn.get());
        assertTrue(NotifyFacade.isInstalled(app));
    }

    @Test
    public void pendingTasksRunOnceOnFirstApiCall() {
        final Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger runs = new AtomicInteger();
        NotifyFacade.pendingTasks.add(runs::incrementAndGet);
        NotifyFacade.getApi(app);
        // The second call finds the tasks already drained, so the count stays at one.
        NotifyFacade.getApi(app);
        assertEquals(1, runs.get());
    }
}
