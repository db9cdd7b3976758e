/*
 * Builds the notification API's object graph by hand from a NotifyModule and a running NotifyCore.
 * get() exposes the API, and inject() fills BaseNotifyLogic instances. The core, its bus and its
 * lock are wrapped as fixed instances, and most other parts are DoubleCheck-scoped providers that
 * build their object on the first get() and return it afterwards. Dependencies are mostly passed
 * as DoubleCheck.lazy handles, so building one object does not build all it needs. The constructor
 * only defines providers and reads the context, so no scoped object exists until it is first asked
 * for.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import lanrabex.bus.EventBus;
import lanrabex.debug.NotifyManagerDebug;
import lanrabex.download.NotifyDownloadManager;
import lanrabex.factory.LogicStateFactory;
import lanrabex.instance.InstanceIdProvider;
import lanrabex.logic.BaseNotifyLogic;
import lanrabex.logic.NotifyLogicManager;
import lanrabex.push.PushTokenManager;
import lanrabex.request.RequestConverter;
import lanrabex.request.RequestExecutorFactory;
import lanrabex.requests.RequestFactory;
import lanrabex.system.DeviceLock;
import lanrabex.system.PreferencesEditor;
import lanrabex.system.ValueStorage;
import lanrabex.tracking.TrackingNames;
import lanrabex.wiring.ContextFactory;
import lanrabex.wiring.CoreServiceFactory;
import lanrabex.wiring.NotifyCore;
import lanrabex.wiring.PlatformManagerFactory;
import lanrabex.wiring.UncaughtExceptionHandlerFactory;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.UserPropertyApiAdapter;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.storage.eventsdb.EventsDbHelper;
import ru.pelraro.notify.core.api.CoreStateFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestManager;

/**
 * The notification API's object graph, wired by hand from the module and the core. Every provider
 * is scoped, so each part exists once per component.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DefaultNotifyApiComponent implements NotifyApiComponent {

    public final Provider<Context> contextProvider;
    public final Provider<NotifyModule.CoreState> stateProvider;
    public final Provider<NotifyCore> coreProvider;
    public final Provider<EventBus> busProvider;
    public final Provider<DeviceLock> lockProvider;
    public final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
    public final Provider<NotifyApiSettings> settingsProvider;
    public final Provider<InstanceIdProvider> instanceIdProvider;
    public final Provider<ContextBoundService> serviceProvider;
    public final Provider<SessionProvider> sessionProvider;
    public final Provider<EventStorage> eventStorageProvider;
    public final Provider<NetworkManager> networkManagerProvider;
    public final Provider<RequestFactory> requestFactoryProvider;
    // Typed here as RequestManager, but other consumers receive it through raw casts as a
    // RequestExecutor. The built object must be both, or a ClassCastException follows on first
    // use.
    public final Provider<RequestManager> requestExecutorProvider;
    // The same scoped EventManager is passed through raw casts where an EventsCollector and the
    // logics' statistics type are expected.
    public final Provider<EventManager> eventManagerProvider;
    public final Provider<PushTokenManager> pushTokenProvider;
    public final Provider<NotifyManagerDebug> debugProvider;
    public final Provider<NotifyDownloadManager> downloadManagerProvider;
    public final Provider<UserPropertyApiAdapter> userPropertyProvider;
    public final Provider<NotificationApiImpl> notificationApiProvider;
    public final Provider<NotifyGcmHandler> gcmHandlerProvider;
    public final Provider<NotifyLogicManager> logicManagerProvider;

    public DefaultNotifyApiComponent(NotifyModule module, NotifyCore core) {
        contextProvider = new ContextFactory(module);
        stateProvider = new CoreStateFactory(module);
        // InstanceFactory returns the given object on every get().
        coreProvider = InstanceFactory.create(core);
        busProvider = InstanceFactory.create(core.getBus());
        lockProvider = InstanceFactory.create(core.getLock());
        exceptionHandlerProvider = new UncaughtExceptionHandlerFactory(module);
        // Read once here and captured by the lambdas below.
        final Context context = contextProvider.get();
        // Each PreferencesEditor in this constructor gets its own name: NOTIFY_API_SETTINGS,
        // NOTIFY_INSTANCE, NOTIFY_REQUESTS and NOTIFY_EVENTS, one per consumer.
        settingsProvider = DoubleCheck.provider(() -> new NotifyApiSettings(
                new PreferencesEditor(context, "NOTIFY_API_SETTINGS"), core.getBus()));
        instanceIdProvider = DoubleCheck.provider(() -> new InstanceIdProvider(
                new PreferencesEditor(context, "NOTIFY_INSTANCE")));
        serviceProvider = DoubleCheck.provider(new CoreServiceFactory(module));
        sessionProvider = DoubleCheck.provider(() -> new SessionProvider(
                context, core.getBus(), core.getSessionIdGenerator()));
        // The exception handler and core state are fetched when the storage is built, and settings
        // only when the storage first uses them.
        eventStorageProvider = DoubleCheck.provider(() -> new EventStorage(context, new EventsDbHelper(context),
                exceptionHandlerProvider.get(), stateProvider.get(), core.getBus(), DoubleCheck.lazy(settingsProvider)));
        networkManagerProvider = DoubleCheck.provider(() -> new NetworkManager(context));
        // The manager and the collector need each other, so the collector is reached lazily.
        final DelegateFactory<EventManager> eventManager = new DelegateFactory<>();
        // The request factory is defined before the event manager, so it receives a lazy over the
        // still-empty delegate. That lazy must not be resolved before setDelegate below runs,
        // which holds because nothing is built during construction.
        requestFactoryProvider = DoubleCheck.provider(() -> new RequestFactory(
                DoubleCheck.lazy((Provider) eventManager), DoubleCheck.lazy(settingsProvider),
                DoubleCheck.lazy(instanceIdProvider)));
        // The request factory is handed over as a RequestConverter through a raw cast. The
        // NOTIFY_REQUESTS editor is passed as an unscoped lambda.
        requestExecutorProvider = DoubleCheck.provider(new RequestExecutorFactory(coreProvider, networkManagerProvider,
                () -> new PreferencesEditor(context, "NOTIFY_REQUESTS"), busProvider, lockProvider,
                (Provider<RequestConverter>) (Provider) requestFactoryProvider));
        // Scoped so that the event manager's lazy handle resolves to one editor.
        final Provider<ValueStorage> eventPreferences = DoubleCheck.provider(
                () -> new PreferencesEditor(context, "NOTIFY_EVENTS"));
        // Session and core state are fetched as soon as the manager is built. The alarm manager,
        // executor, storage, settings, request factory and lock stay lazy, and each is resolved at
        // most once on first use.
        eventManagerProvider = DoubleCheck.provider(() -> new EventManager(core.getBus(), core,
                sessionProvider.get(), stateProvider.get(), DoubleCheck.lazy(core::getAlarmManager),
                DoubleCheck.lazy((Provider) requestExecutorProvider), DoubleCheck.lazy(eventPreferences),
                DoubleCheck.lazy(eventStorageProvider), DoubleCheck.lazy(settingsProvider),
                DoubleCheck.lazy(requestFactoryProvider), DoubleCheck.lazy(lockProvider)));
        // Closes the cycle: the lazy held by the request factory now resolves to this same scoped
        // event manager. Dagger's DelegateFactory rejects a second setDelegate.
        DelegateFactory.setDelegate(eventManager, eventManagerProvider);
        pushTokenProvider = DoubleCheck.provider(() -> new PushTokenManager(context,
                new PlatformManagerFactory(module)));
        debugProvider = DoubleCheck.provider(NotifyManagerDebug::new);
        downloadManagerProvider = DoubleCheck.provider(() -> new NotifyDownloadManager(context,
                core.getBackgroundWorker()));
        userPropertyProvider = DoubleCheck.provider(() -> new UserPropertyApiAdapter(
                DoubleCheck.lazy((Provider) eventManagerProvider), stateProvider.get()));
        // Built now and shared by the API instance the scoped provider makes.
        final TrackingNames trackingNames = new TrackingNames();
        // The executor and the event manager are each passed twice, as separate lazy handles to
        // the same scoped objects.
        notificationApiProvider = DoubleCheck.provider(() -> new NotificationApiImpl(core.getBus(), core,
                stateProvider.get(), DoubleCheck.lazy(instanceIdProvider), DoubleCheck.lazy(sessionProvider),
                DoubleCheck.lazy((Provider) requestExecutorProvider), DoubleCheck.lazy((Provider) eventManagerProvider),
                DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(pushTokenProvider),
                DoubleCheck.lazy((Provider) eventStorageProvider), DoubleCheck.lazy(serviceProvider),
                DoubleCheck.lazy(networkManagerProvider), DoubleCheck.lazy(debugProvider),
                DoubleCheck.lazy(downloadManagerProvider), trackingNames,
                DoubleCheck.lazy((Provider) requestExecutorProvider), DoubleCheck.lazy((Provider) eventManagerProvider),
                DoubleCheck.lazy(userPropertyProvider)));
        // The core service and the event manager are taken right away, so building the GCM handler
        // builds both.
        gcmHandlerProvider = DoubleCheck.provider(() -> new NotifyGcmHandler(core.getBus(), serviceProvider.get(),
                eventManagerProvider.get(), DoubleCheck.lazy(instanceIdProvider), DoubleCheck.lazy(settingsProvider),
                DoubleCheck.lazy((Provider) requestExecutorProvider), DoubleCheck.lazy(requestFactoryProvider)));
        // The logic manager receives this component, so logics can later be filled by inject().
        // Its state factory gets lazies, so states built later share the same scoped objects.
        logicManagerProvider = DoubleCheck.provider(() -> new NotifyLogicManager(core.getBus(), this,
                new LogicStateFactory(context, DoubleCheck.lazy(busProvider),
                        DoubleCheck.lazy((Provider) eventManagerProvider),
                        DoubleCheck.lazy((Provider) requestExecutorProvider), DoubleCheck.lazy(requestFactoryProvider),
                        DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(networkManagerProvider))));
    }

    @Override
    public void inject(BaseNotifyLogic logic) {
        // The core, the bus and the event manager come through lazies over the same instances that
        // every other consumer gets.
        logic.component = DoubleCheck.lazy(coreProvider);
        logic.handler = DoubleCheck.lazy(busProvider);
        logic.statistics = DoubleCheck.lazy((Provider) eventManagerProvider);
    }

    @Override
    public NotificationApi get() {
        // The first call builds the scoped NotificationApiImpl together with the core state it
        // takes right away. Later calls return that same object.
        return notificationApiProvider.get();
    }
}
