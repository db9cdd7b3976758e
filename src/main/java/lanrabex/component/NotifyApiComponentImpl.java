/*
 * Builds and holds the object graph behind the notification API. The constructor stores the module
 * and the app component, then initialize wires every factory once. Most bindings are wrapped in
 * DoubleCheck, so each is created at most once per component. The nested adapters instead forward
 * every call to the AppComponent and reject null results. Four bindings depend on one another in a
 * cycle, so they start as empty DelegateFactory objects that are filled in later. The inject
 * methods fill platform entry points with lazy handles and eagerly resolved instances, and get
 * returns the NotificationApi.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.bus.EventBus;
import lanrabex.commands.Command;
import lanrabex.commands.CommandFactory;
import lanrabex.commands.NotifyGcmHandlerFactory;
import lanrabex.debug.Debug;
import lanrabex.debug.DebugFactory;
import lanrabex.device.DeviceLocation;
import lanrabex.device.DeviceLock;
import lanrabex.events.EventLogic;
import lanrabex.events.EventLogicFactory;
import lanrabex.events.EventQueue;
import lanrabex.events.EventQueueFactory;
import lanrabex.events.SessionState;
import lanrabex.events.SessionStateFactory;
import lanrabex.identity.SessionIdGenerator;
import lanrabex.logic.BaseNotifyLogic;
import lanrabex.platform.BootReceiver;
import lanrabex.platform.NotifyService;
import lanrabex.platform.NotifyWorker;
import lanrabex.reports.Dispatch;
import lanrabex.reports.DispatchFactory;
import lanrabex.reports.NetworkStateFactory;
import lanrabex.reports.Report;
import lanrabex.reports.ReportDispatcher;
import lanrabex.reports.ReportDispatcherFactory;
import lanrabex.reports.ReportFactory;
import lanrabex.request.RequestExecutor;
import lanrabex.request.RequestExecutorFactory;
import lanrabex.service.ServiceBinder;
import lanrabex.service.ServiceBinderFactory;
import lanrabex.session.SessionStore;
import lanrabex.session.TimeProviderFactory;
import lanrabex.sim.SimState;
import lanrabex.sim.SimStateFactory;
import lanrabex.simcard.SimCardReader;
import lanrabex.storage.DbHelperFactory;
import lanrabex.storage.EventStorageFactory;
import lanrabex.userproperty.UserPropertyApi;
import lanrabex.userproperty.UserPropertyFactory;
import lanrabex.userproperty.UserPropertyImpl;
import lanrabex.wiring.AlarmController;
import lanrabex.wiring.AppComponent;
import lanrabex.wiring.ContextFactory;
import lanrabex.wiring.CoreServiceFactory;
import lanrabex.wiring.InstallReferrerClientsFactory;
import lanrabex.wiring.IsMainProcessFactory;
import lanrabex.wiring.ModuleDependencies;
import lanrabex.wiring.PlatformManagerFactory;
import lanrabex.wiring.UncaughtExceptionHandlerFactory;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.notify.core.api.CoreStateFactory;
import ru.pelraro.notify.core.api.ModuleTarget;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerFactory;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.api.SyncSettingsFactory;

/**
 * The raw and unchecked warnings are suppressed because the DelegateFactory fields are raw types
 * and must be cast to Provider wherever they are passed or resolved.
 */
@DaggerGenerated
@SuppressWarnings({"unchecked", "rawtypes"})
public final class NotifyApiComponentImpl implements NotifyApiComponent {
    // Outer component that supplies the bus, configuration, lock, location, alarm controller,
    // session id generator and SIM reader; the nested adapters query it again on every get.
    public final AppComponent dependencies;

    // Module whose state holds the Android Context; the inject methods read coreApi.state.context
    // directly instead of going through contextFactory.
    public final NotifyModule coreApi;

    // Self reference wrapped by componentFactory so that the report, dispatch and network state
    // factories can receive this component as a dependency.
    public final NotifyApiComponentImpl component = this;

    // The adapter-typed fields are unscoped, so their values are never cached here; each get goes
    // back to the AppComponent or the module.
    public BusProvider busProvider;

    public ConfigProvider configProvider;

    public CoreStateFactory coreStateFactory;

    public ContextFactory contextFactory;

    // Fields built with DoubleCheck.provider memoize: the first get creates the instance under a
    // lock, and every later call returns that same object for the life of this component.
    public Provider<SessionState> sessionStateProvider;

    public CoreServiceFactory coreServiceFactory;

    public Provider<EventQueue> eventQueueProvider;

    public SessionIdGeneratorProvider sessionIdGeneratorProvider;

    // sessionProvider, settingsProvider, requestExecutorProvider and serviceBinderProvider are
    // DelegateFactory objects. A get on one before its delegate is set throws
    // IllegalStateException, and setting a delegate twice also throws.
    public DelegateFactory sessionProvider;

    public AlarmManagerProvider alarmManagerProvider;

    public Provider<NetworkManager> networkManagerProvider;

    public LockProvider lockProvider;

    public LocationProvider locationProvider;

    public PlatformManagerFactory platformManagerFactory;

    public Provider<Command> commandProvider;

    public DelegateFactory settingsProvider;

    public DelegateFactory requestExecutorProvider;

    public DelegateFactory serviceBinderProvider;

    public Provider<RequestSender> requestSenderProvider;

    public Provider<EventLogic> eventLogicProvider;

    public Provider<EventStorage> eventStorageProvider;

    public Provider<NotifyGcmHandler> gcmHandlerProvider;

    public Factory componentFactory;

    public Provider<Report> reportProvider;

    public Provider<Dispatch> dispatchProvider;

    public Provider<ReportDispatcher> reportDispatcherProvider;

    public Provider<UserPropertyImpl> userPropertyProvider;

    public Provider<SimState> simStateProvider;

    public Provider<EventsCollectorImpl> eventsCollectorProvider;

    // Built directly with new instead of through a provider, so each run of initialize creates
    // exactly one SessionStore.
    public SessionStore sessionStore;

    public Provider<NotificationApiImpl> notificationApiProvider;

    public Provider<Debug> debugProvider;

    // The fields are assigned before initialize runs so the inject methods can use them;
    // initialize itself works only from its parameters.
    public NotifyApiComponentImpl(
            NotifyModule coreApiParam, AppComponent dependenciesParam) {
        this.dependencies = dependenciesParam;
        this.coreApi = coreApiParam;
        initialize(coreApiParam, dependenciesParam);

    }

    // Wires factories in dependency order, so each one is constructed with providers that already
    // exist. The cycle among settings, session, request executor and service binder is broken by
    // passing empty DelegateFactory objects and setting their delegates once the real factories
    // can be built. The factories only capture providers here, and scoped service objects appear
    // on their first get.
    public final void initialize(final NotifyModule coreApiParam,
                                 final AppComponent dependenciesParam) {
        this.busProvider = new BusProvider(dependenciesParam);
        this.configProvider = new ConfigProvider(dependenciesParam);
        this.coreStateFactory = new CoreStateFactory(coreApiParam);
        this.contextFactory = new ContextFactory(coreApiParam);
        // Session state needs only configuration and context, so it is built first and then shared
        // by the event queue, commands, request sender, request executor, reports and dispatch.
        this.sessionStateProvider =
                DoubleCheck.provider(new SessionStateFactory(configProvider, contextFactory));
        this.coreServiceFactory = new CoreServiceFactory(coreApiParam);
        this.eventQueueProvider =
                DoubleCheck.provider(
                        new EventQueueFactory(contextFactory, sessionStateProvider, coreServiceFactory));
        this.sessionIdGeneratorProvider = new SessionIdGeneratorProvider(dependenciesParam);
        // Left empty for now because the session factory needs settingsProvider, and settings in
        // turn needs the session.
        this.sessionProvider = new DelegateFactory();
        this.alarmManagerProvider = new AlarmManagerProvider(dependenciesParam);
        this.networkManagerProvider =
                DoubleCheck.provider(
                        new NetworkManagerFactory(
                                contextFactory,
                                busProvider,
                                new SyncSettingsFactory(coreApiParam),
                                new UncaughtExceptionHandlerFactory(coreApiParam)));
        this.lockProvider = new LockProvider(dependenciesParam);
        this.locationProvider = new LocationProvider(dependenciesParam);
        this.platformManagerFactory = new PlatformManagerFactory(coreApiParam);
        this.commandProvider =
                DoubleCheck.provider(
                        new CommandFactory(
                                contextFactory,
                                busProvider,
                                coreServiceFactory,
                                platformManagerFactory,
                                sessionStateProvider));
        // All three must exist before RequestSenderFactory, which takes them as inputs while the
        // service binder, settings and executor factories in turn take the request sender.
        this.settingsProvider = new DelegateFactory();
        this.requestExecutorProvider = new DelegateFactory();
        this.serviceBinderProvider = new DelegateFactory();
        this.requestSenderProvider =
                DoubleCheck.provider(
                        new RequestSenderFactory(
                                busProvider,
                                configProvider,
                                (Provider) settingsProvider,
                                eventQueueProvider,
                                alarmManagerProvider,
                                (Provider) requestExecutorProvider,
                                serviceBinderProvider,
                                sessionStateProvider,
                                contextFactory,
                                commandProvider));
        this.eventLogicProvider = DoubleCheck.provider(new EventLogicFactory(eventQueueProvider));
        // Kept local because only the service binder factory consumes the SIM reader.
        SimCardReaderProvider simCardReaderProvider = new SimCardReaderProvider(dependenciesParam);
        // The service binder is attached first: requestSenderProvider is already built, and
        // settings and the executor are read through their still-empty delegates.
        DelegateFactory.setDelegate(
                (Provider) serviceBinderProvider,
                DoubleCheck.provider(
                        new ServiceBinderFactory(
                                coreServiceFactory,
                                eventQueueProvider,
                                locationProvider,
                                commandProvider,
                                requestSenderProvider,
                                (Provider) settingsProvider,
                                eventLogicProvider,
                                simCardReaderProvider,
                                networkManagerProvider,
                                coreStateFactory,
                                platformManagerFactory)));
        // The executor needs serviceBinderProvider, whose delegate was just set. Any order of
        // setDelegate calls works as long as all four are set before the first get.
        RequestExecutorFactory requestExecutorFactory =
                new RequestExecutorFactory(
                        configProvider,
                        networkManagerProvider,
                        sessionStateProvider,
                        busProvider,
                        lockProvider,
                        (Provider) serviceBinderProvider);
        DelegateFactory.setDelegate((Provider) requestExecutorProvider, DoubleCheck.provider(requestExecutorFactory));
        // Scoped so the event storage reuses one database helper; it stays local because nothing
        // else takes it.
        Provider dbHelperProvider = DoubleCheck.provider(new DbHelperFactory(contextFactory));
        this.eventStorageProvider =
                DoubleCheck.provider(
                        new EventStorageFactory(
                                contextFactory,
                                dbHelperProvider,
                                new IsMainProcessFactory(coreApiParam),
                                coreStateFactory,
                                busProvider,
                                requestSenderProvider));
        // Settings can only be attached after eventStorageProvider exists because its factory
        // takes that provider, while session, executor and binder are passed as DelegateFactory
        // objects.
        DelegateFactory.setDelegate(
                (Provider) settingsProvider,
                DoubleCheck.provider(
                        new SettingsProviderFactory(
                                busProvider,
                                configProvider,
                                (Provider) sessionProvider,
                                coreStateFactory,
                                alarmManagerProvider,
                                (Provider) requestExecutorProvider,
                                sessionStateProvider,
                                eventStorageProvider,
                                requestSenderProvider,
                                (Provider) serviceBinderProvider,
                                lockProvider)));
        // Last delegate to be filled. After this call all four DelegateFactory objects are set and
        // any binding in the graph can be resolved.
        DelegateFactory.setDelegate(
                (Provider) sessionProvider,
                DoubleCheck.provider(
                        new SessionProviderFactory(
                                configProvider,
                                busProvider,
                                sessionIdGeneratorProvider,
                                (Provider) settingsProvider)));
        this.gcmHandlerProvider =
                DoubleCheck.provider(
                        new NotifyGcmHandlerFactory(
                                busProvider,
                                coreServiceFactory,
                                (Provider) settingsProvider,
                                eventQueueProvider,
                                requestSenderProvider,
                                (Provider) requestExecutorProvider,
                                (Provider) serviceBinderProvider));
        // InstanceFactory returns this same component on every get, letting later factories depend
        // on the component itself.
        this.componentFactory = InstanceFactory.create(component);
        this.reportProvider =
                DoubleCheck.provider(
                        new ReportFactory(
                                busProvider,
                                sessionStateProvider,
                                coreStateFactory,
                                componentFactory,
                                (Provider) settingsProvider));
        this.dispatchProvider =
                DoubleCheck.provider(
                        new DispatchFactory(
                                busProvider,
                                (Provider) requestExecutorProvider,
                                (Provider) serviceBinderProvider,
                                requestSenderProvider,
                                (Provider) settingsProvider,
                                (Provider) sessionProvider,
                                coreStateFactory,
                                sessionStateProvider,
                                componentFactory));
        // Local because only the report dispatcher consumes network state; it still captures the
        // shared executor, binder, sender and settings providers.
        Provider networkStateProvider =
                DoubleCheck.provider(
                        new NetworkStateFactory(
                                busProvider,
                                (Provider) requestExecutorProvider,
                                (Provider) serviceBinderProvider,
                                requestSenderProvider,
                                (Provider) settingsProvider,
                                coreStateFactory,
                                sessionStateProvider,
                                componentFactory));
        // Combines the three scoped report pieces, each created once and shared.
        this.reportDispatcherProvider =
                DoubleCheck.provider(
                        new ReportDispatcherFactory(reportProvider, dispatchProvider, networkStateProvider));
        this.userPropertyProvider =
                DoubleCheck.provider(
                        new UserPropertyFactory(
                                (Provider) requestExecutorProvider,
                                (Provider) serviceBinderProvider,
                                busProvider,
                                eventLogicProvider,
                                configProvider,
                                contextFactory,
                                (Provider) settingsProvider));
        this.simStateProvider = DoubleCheck.provider(new SimStateFactory(contextFactory));
        // The events collector needs only the bus, context and settings, so it is resolved without
        // touching the request pipeline.
        this.eventsCollectorProvider =
                DoubleCheck.provider(
                        new EventsCollectorImplFactory(
                                busProvider,
                                contextFactory,
                                (Provider) settingsProvider));
        InstallReferrerClientsFactory installReferrerClientsFactory =
                new InstallReferrerClientsFactory(coreApiParam);
        // The install referrer factory is passed unscoped, so the store may obtain it again on
        // every get.
        this.sessionStore =
                new SessionStore(
                        contextFactory,
                        requestSenderProvider,
                        busProvider,
                        installReferrerClientsFactory);
        // Local because only NotificationApiImplFactory consumes the service connector.
        Provider serviceConnectorProvider =
                DoubleCheck.provider(
                        new ServiceConnectorFactory(
                                (Provider) requestExecutorProvider,
                                (Provider) serviceBinderProvider));
        // Top-level binding returned by get. It is scoped, so repeated calls return one instance,
        // and it receives most of the other providers in the graph.
        this.notificationApiProvider =
                DoubleCheck.provider(
                        new NotificationApiImplFactory(
                                busProvider,
                                configProvider,
                                coreStateFactory,
                                eventQueueProvider,
                                (Provider) sessionProvider,
                                (Provider) requestExecutorProvider,
                                (Provider) settingsProvider,
                                requestSenderProvider,
                                commandProvider,
                                eventStorageProvider,
                                gcmHandlerProvider,
                                networkManagerProvider,
                                reportDispatcherProvider,
                                userPropertyProvider,
                                simStateProvider,
                                eventsCollectorProvider,
                                sessionStore,
                                serviceConnectorProvider));
        // The shared static factory instance is wrapped here, so this component keeps its own
        // memoized time source, which only the debug factory uses.
        Provider timeProvider = DoubleCheck.provider(TimeProviderFactory.InstanceHolder.INSTANCE);
        this.debugProvider =
                DoubleCheck.provider(
                        new DebugFactory(
                                contextFactory,
                                busProvider,
                                configProvider,
                                timeProvider));
    }

    // All three members are Lazy handles: nothing is created until the logic first calls get, and
    // each Lazy then caches its result.
    @Override
    public final void inject(BaseNotifyLogic logic) {
        logic.settings = DoubleCheck.lazy((Provider) settingsProvider);
        logic.moduleDependencies = DoubleCheck.lazy(configProvider);
        logic.bus = DoubleCheck.lazy(busProvider);
    }

    @Override
    public final void inject(BootReceiver instance) {
        instance.bus = DoubleCheck.lazy(busProvider);
        // Gives the same value as configProvider, but it is fetched eagerly, so a null from the
        // AppComponent throws NullPointerException during injection.
        instance.moduleDependencies =
                (ModuleDependencies) Preconditions.checkNotNullFromComponent(dependencies.get());
        instance.settings = DoubleCheck.lazy((Provider) settingsProvider);
        instance.sessionProvider = DoubleCheck.lazy((Provider) sessionProvider);
        // Eager gets resolve the user property, request executor and service binder graphs at
        // injection time, which works because the constructor has already set every delegate.
        instance.userProperty = (UserPropertyApi) userPropertyProvider.get();
        instance.requestSender = DoubleCheck.lazy(requestSenderProvider);
        // checkNotNullFromProvides throws NullPointerException when the module state holds no
        // context, so a missing context fails at injection, not on first use.
        instance.context = (Context) Preconditions.checkNotNullFromProvides(coreApi.state.context);
        instance.requestExecutor = (RequestExecutor) requestExecutorProvider.get();
        instance.serviceBinder = (ServiceBinder) serviceBinderProvider.get();
        instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
    }

    // Differs from the boot receiver and worker: debug and the alarm manager are injected lazily,
    // and the session provider is resolved eagerly.
    @Override
    public final void inject(NotifyService instance) {
        instance.bus = DoubleCheck.lazy(busProvider);
        instance.requestSender = DoubleCheck.lazy(requestSenderProvider);
        instance.settings = DoubleCheck.lazy((Provider) settingsProvider);
        instance.debug = DoubleCheck.lazy(debugProvider);
        instance.userProperty = (UserPropertyApi) userPropertyProvider.get();
        instance.alarmManager = DoubleCheck.lazy(alarmManagerProvider);
        // Resolving the session delegate creates the scoped session instance, which captures
        // settingsProvider.
        instance.sessionProvider = (SessionProvider) sessionProvider.get();
        instance.context = (Context) Preconditions.checkNotNullFromProvides(coreApi.state.context);
        instance.requestExecutor = (RequestExecutor) requestExecutorProvider.get();
        instance.serviceBinder = (ServiceBinder) serviceBinderProvider.get();
        instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
    }

    // Injects the same members as BootReceiver except moduleDependencies, with the same split
    // between lazy and eager values.
    @Override
    public final void inject(NotifyWorker instance) {
        instance.bus = DoubleCheck.lazy(busProvider);
        instance.settings = DoubleCheck.lazy((Provider) settingsProvider);
        instance.sessionProvider = DoubleCheck.lazy((Provider) sessionProvider);
        instance.userProperty = (UserPropertyApi) userPropertyProvider.get();
        instance.requestSender = DoubleCheck.lazy(requestSenderProvider);
        instance.context = (Context) Preconditions.checkNotNullFromProvides(coreApi.state.context);
        instance.requestExecutor = (RequestExecutor) requestExecutorProvider.get();
        instance.serviceBinder = (ServiceBinder) serviceBinderProvider.get();
        instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(ModuleTarget target) {
        NotifyModule module = coreApi;
        ContextHolder contextHolder =
                (ContextHolder) Preconditions.checkNotNullFromProvides(new ContextHolder(module.state.context));
        // Creates the context holder, then fails unconditionally.
        throw null;
    }

    // The first call builds the NotificationApiImpl and whatever of its dependencies its factory
    // resolves; later calls return the cached instance.
    @Override
    public final NotificationApi get() {
        return (NotificationApi) notificationApiProvider.get();
    }


    // Each adapter below forwards to a single AppComponent getter on every call and turns a null
    // result into NullPointerException through checkNotNullFromComponent. Caching comes only from
    // the AppComponent or from a DoubleCheck wrapper around the adapter.
    public static final class SimCardReaderProvider implements Provider<SimCardReader> {
        public final AppComponent appComponent;

        public SimCardReaderProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final SimCardReader get() {
            return (SimCardReader) Preconditions.checkNotNullFromComponent(appComponent.getSimCardReader());
        }
    }

    public static final class LocationProvider implements Provider<DeviceLocation> {
        public final AppComponent appComponent;

        public LocationProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final DeviceLocation get() {
            return (DeviceLocation) Preconditions.checkNotNullFromComponent(appComponent.getLocation());
        }
    }

    public static final class AlarmManagerProvider implements Provider<AlarmController> {
        public final AppComponent appComponent;

        public AlarmManagerProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final AlarmController get() {
            return (AlarmController) Preconditions.checkNotNullFromComponent(appComponent.getAlarmManager());
        }
    }

    public static final class SessionIdGeneratorProvider implements Provider<SessionIdGenerator> {
        public final AppComponent appComponent;

        public SessionIdGeneratorProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final SessionIdGenerator get() {
            return (SessionIdGenerator) Preconditions.checkNotNullFromComponent(appComponent.getSessionIdGenerator());
        }
    }

    public static final class LockProvider implements Provider<DeviceLock> {
        public final AppComponent appComponent;

        public LockProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final DeviceLock get() {
            return (DeviceLock) Preconditions.checkNotNullFromComponent(appComponent.getLock());
        }
    }

    // Calls AppComponent.get(), the same call that BootReceiver injection makes directly for
    // moduleDependencies.
    public static final class ConfigProvider implements Provider<ModuleDependencies> {
        public final AppComponent appComponent;

        public ConfigProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final ModuleDependencies get() {
            return (ModuleDependencies) Preconditions.checkNotNullFromComponent(appComponent.get());
        }
    }

    // Unscoped, yet it is handed to almost every factory, so each of them asks the AppComponent
    // for the bus.
    public static final class BusProvider implements Provider<EventBus> {
        public final AppComponent appComponent;

        public BusProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final EventBus get() {
            return (EventBus) Preconditions.checkNotNullFromComponent(appComponent.getBus());
        }
    }
}
