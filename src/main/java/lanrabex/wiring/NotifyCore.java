/*
 * Builds one process's core: the constructor resolves the Context, creates the worker executor
 * with exception and rejection handlers, gives the worker's dispatcher to the bus and the module
 * state, then builds the device lock, the alarm scheduler and the API component. start publishes
 * the instance, routes crash reports onto the bus, and initializes the API graph, plugins and
 * groups before writing the installation marker. start reads apiGroups once, so a group added with
 * addApiGroup after start is not initialized by it. The AppComponent getters hand out these shared
 * parts.
 */
package lanrabex.wiring;

import android.content.Context;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.MessageDispatcher;
import lanrabex.component.DefaultNotifyApiComponent;
import lanrabex.storage.InstallationStore;
import lanrabex.system.DeviceLock;
import lanrabex.system.LocationProvider;
import lanrabex.telephony.SimCardReader;
import lanrabex.utils.CrashReporter;
import lanrabex.utils.SessionIdGenerator;
import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.utils.AlarmScheduler;

/**
 * The library's core, one per process: the event bus on the "notify_core_worker" thread, the
 * background pool, the shared device parts and the notification API component.
 */
public final class NotifyCore implements AppComponent {

    /**
     * The started core, null until one has started.
     */
    public static volatile NotifyCore instance;

    public final NotifyModule module;
    public final Context context;
    public final EventBus bus = new EventBus();
    public final WorkerExecutor executor;
    public final DeviceLock lock;
    public final AlarmController alarmController;
    public final LocationProvider location = new LocationProvider();
    public final SessionIdGenerator sessionIdGenerator = new SessionIdGenerator();
    public final SimCardReader simCardReader = new SimCardReader();
    public final List<ApiGroup> apiGroups = new ArrayList<>();
    public final DefaultNotifyApiComponent apiComponent;

    public NotifyCore(@NonNull NotifyModule module) {
        this.module = module;
        this.context = new ContextFactory(module).get();
        this.executor = new WorkerExecutor(new UncaughtExceptionHandlerFactory(module).get(),
                new RejectedExecutionHandlerFactory(module).get(), bus);
        // getHandler blocks until the worker thread has created its dispatcher, so the bus and the
        // module state receive one that is already set.
        bus.dispatcher = executor.worker.getHandler();
        module.state.handler = bus.dispatcher;
        this.lock = new DeviceLock(context);
        this.alarmController = new AlarmScheduler(context);
        // Built last because it receives this core, whose other fields are all assigned by then.
        this.apiComponent = new DefaultNotifyApiComponent(module, this);
    }

    /**
     * Creates the API, initializes every distinct plugin of its groups once, the groups, the push
     * handler and the notification manager, then writes the installation marker.
     */
    public void start() {
        // Published before any initializer runs, so code called during initialization can already
        // read instance.
        instance = this;
        // Crash reports become API_INTERNAL_UNHANDLED_EXCEPTION messages on the bus, with a null
        // thread in the pair.
        CrashReporter.listener = throwable -> bus.post(MessageBusUtils.createMessage(
                BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION, new Pair<Thread, Throwable>(null, throwable)));
        apiComponent.get();
        final Set<Initializer> initialized = new HashSet<>();
        for (ApiGroup group : apiGroups) {
            for (Lazy<Initializer> plugin : group.getPlugins()) {
                // The set removes plugins shared by several groups: a plugin's initialize runs
                // only for the first group that lists it, matched by the Initializer's equals and
                // hashCode. Each group initializes after its own plugins.
                if (initialized.add(plugin.get())) {
                    plugin.get().initialize();
                }
            }
            group.initialize();
        }
        apiComponent.gcmHandlerProvider.get().initialize();
        apiComponent.logicManagerProvider.get().initialize();
        InstallationStore.install(context);
    }

    public void addApiGroup(@NonNull ApiGroup group) {
        apiGroups.add(group);
    }

    @NonNull
    public MessageDispatcher getDispatcher() {
        return bus.dispatcher;
    }

    @Override
    public NotifyCore get() {
        return this;
    }

    @Override
    public DeviceLock getLock() {
        return lock;
    }

    @Override
    public EventBus getBus() {
        return bus;
    }

    @Override
    public AlarmController getAlarmManager() {
        return alarmController;
    }

    @Override
    public LocationProvider getLocation() {
        return location;
    }

    @Override
    public SessionIdGenerator getSessionIdGenerator() {
        return sessionIdGenerator;
    }

    @Override
    public SimCardReader getSimCardReader() {
        return simCardReader;
    }

    @Override
    public void postAndWait(Message message) {
        getDispatcher().dispatchSync(message);
    }

    @Override
    public ThreadPoolExecutor getBackgroundWorker() {
        return executor.getExecutor();
    }

    @Override
    public void onApplicationStartConfigChanged() {
        apiComponent.requestExecutorProvider.get().reloadConfig();
    }
}
