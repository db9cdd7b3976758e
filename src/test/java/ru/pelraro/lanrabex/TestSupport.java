package ru.pelraro.lanrabex;

import java.util.function.BooleanSupplier;

import lanrabex.storage.InstallationStore;
import lanrabex.utils.CrashReporter;
import lanrabex.wiring.NotifyCore;
import lanrabex.wiring.PlatformManagerResolver;
import ru.pelraro.notify.core.api.NotifyFacade;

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

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
