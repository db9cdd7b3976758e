package ru.pelraro.notify.core.api;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import dagger.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import lanrabex.system.ValueStorage;
import lanrabex.utils.CrashReporter;
import lanrabex.utils.Logger;
import lanrabex.wiring.DebugSettings;
import lanrabex.wiring.PlatformManagerResolver;

import ru.pelraro.lanrabex.api.PlatformManager;

/**
 * Обобщение состояния модуля lanrabex, его внутреннего состояния и
 * настраиваемых параметров.
 *
 * @see NotifyFacade
 * @see PlatformManager
 * @see UncaughtExceptionListener
 * @see NetworkSyncInterceptor
 */
@Module
public final class NotifyModule
{
    /**
     * Настраиваемые параметры доставки уведомлений.
     */
    public static final class SyncSettings
    {
        /**
         * Режим синхронизации сетевого подключения.
         */
        public volatile NetworkSyncMode syncMode = NetworkSyncMode.DEFAULT;

        /**
         * Режим поддержания фоновой активности.
         */
        public volatile BackgroundAwakeMode awakeMode = BackgroundAwakeMode.DEFAULT;

        /**
         * Перехватчик сетевой синхронизации, по умолчанию не задан.
         * @see NetworkSyncInterceptor
         */
        public volatile NetworkSyncInterceptor interceptor;

        /**
         * Every field is volatile, so values set here or later from any thread are seen by readers
         * without locking. The interceptor always starts unset.
         */
        public SyncSettings(final NetworkSyncMode syncMode,
                            final BackgroundAwakeMode awakeMode)
        {
            this.syncMode = syncMode;
            this.awakeMode = awakeMode;
            this.interceptor = null;
        }
    }

    /**
     * Состояние ядра уведомлений.
     */
    public static final class CoreState
    {
        /**
         * Признак готовности, без которого хранилище {@link #getDebugSettings()} не создаётся.
         */
        public volatile boolean ready;

        /**
         * Контекст приложения, заданный при создании компонента.
         */
        public volatile Context context;

        /**
         * Handler, передаваемый хранилищу при его создании.
         */
        public volatile Handler handler;

        /**
         * Лениво создаваемое хранилище, см. {@link #getDebugSettings()}.
         */
        public volatile DebugSettings debugSettings;

        /**
         * Конфигурация API lanrabex уведомлений.
         */
        public volatile NotifyApiConfig config = NotifyApiConfig.defaultConfig();

        /**
         * The state starts not ready, so getDebugSettings returns null until ready, context and handler
         * are all set.
         */
        public CoreState() {
            ready = false;
            strictMode = false;
        }

        /**
         * Проверить корректность состояния фабрики уведомлений.
         */
        public final boolean isReady() {
            return ready;
        }

        /**
         * Возвращает хранилище, создавая его при первом обращении, или {@code null},
         * если состояние ещё не готово.
         */
        @Nullable
        public final ValueStorage getDebugSettings() {
            // The storage is built only when all three values are present. If any is missing, the
            // result is null and nothing is cached, so a later call can still build it.
            if (ready && context != null && handler != null) {
                if (this.debugSettings == null) {
                    // Double-checked locking on this CoreState. It relies on the debugSettings field
                    // being volatile so a fully built object is published.
                    synchronized (this) {
                        if (this.debugSettings == null) {
                            // Created at most once per CoreState. Changing context or handler
                            // afterwards does not rebuild it.
                            this.debugSettings = new DebugSettings(handler, context);
                        }
                    }
                }
                return debugSettings;
            } else {
                return null;
            }
        }

        /**
         * Строгий режим выполнения. При необработанной ошибке приводит к завершению процесса.
         */
        public volatile boolean strictMode;
    }

    /**
     * Слушатель необработанных исключений, дополнительно вызываемый обработчиками ошибок lanrabex.
     */
    public volatile UncaughtExceptionListener uncaughtListener;

    /**
     * Актуальные настраиваемые параметры доставки уведомлений.
     */
    public final SyncSettings syncSettings = new SyncSettings(NetworkSyncMode.DEFAULT, BackgroundAwakeMode.DEFAULT);

    public final CoreState state = new CoreState();

    /**
     * Order matters: log, then the module listener, then either exit (strict mode) or the
     * crash-reporter callback. The two final outcomes never both happen. Strict mode is read from
     * the shared module, not from owner.
     */
    public final class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        public final NotifyModule owner;

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            Logger.error("NotifyCore", throwable,
                     "FATAL ERROR due to notify unhandled exception in thread %s (%d)",
                     thread.getName(), thread.getId());
            // The volatile field is read once so the null check and the call see the same
            // listener.
            final UncaughtExceptionListener listener = owner.uncaughtListener;
            if (listener != null)
                listener.uncaughtException(thread, throwable);
            final CrashReporter.Listener callback = CrashReporter.listener;
            if (NotifyFacade.getModule().state.strictMode) {
                throwable.printStackTrace();
                try {
                    // The 500 ms pause comes before System.exit. An interrupt only prints its
                    // trace, and exit still follows.
                    Thread.sleep(500L);
                } catch (final InterruptedException interrupted) {
                    interrupted.printStackTrace();
                }
                System.exit(1);
            } else if (callback != null)
                callback.onUnhandledException(throwable);
        }

        public CrashHandler() {
            owner = NotifyModule.this;
        }
    }

    /**
     * A rejection is reported as an error only while the executor is still running. Rejections
     * from an executor that is shutting down or terminated are just logged.
     */
    public final class RejectionHandler implements RejectedExecutionHandler
    {
        public final NotifyModule owner;

        @Override
        public final void rejectedExecution(final Runnable action,
                                            final ThreadPoolExecutor executor) {
            if (!executor.isShutdown() && !executor.isTerminating() && !executor.isTerminated()) {
                final Throwable throwable =  new IllegalStateException(String.format(
                        "discard runnable %s on executor %s as it was shut down", action, executor));
                Logger.error("NotifyCore", "wrong lanrabex instance object state", throwable);
                final UncaughtExceptionListener listener = owner.uncaughtListener;
                // No thread failed here, so the listener receives a null thread and must accept
                // it.
                if (listener != null)
                    listener.uncaughtException(null, throwable);
                final CrashReporter.Listener callback = CrashReporter.listener;
                if (NotifyFacade.getModule().state.strictMode) {
                    throwable.printStackTrace();
                    try {
                        Thread.sleep(500L);
                    } catch (final InterruptedException interrupted) {
                        interrupted.printStackTrace();
                    }
                    System.exit(1);
                } else if (callback != null)
                    callback.onUnhandledException(throwable);
            } else {
                Logger.error("NotifyCore", "discard runnable %s on executor %s as it was shut down",
                         action, executor);

            }
        }

        public RejectionHandler() {
            owner = NotifyModule.this;
        }
    }

    /**
     * Слушатель push-сообщений, по умолчанию не задан.
     */
    public volatile NotifyPushListener pushListener;

    /**
     * Выбранная реализация {@link PlatformManager}.
     * @see NotifyFacade#loadServerId(Context)
     */
    public volatile PlatformManager platformManager;

    /**
     * Доступные реализации {@link PlatformManager}.
     * @see #getPlatformManagers()
     */
    public volatile List<PlatformManager> platformManagers;

    /**
     * Возвращает список доступных реализаций {@link PlatformManager}. Общий список строится один
     * раз: Huawei и Firebase, если их классы доступны, иначе реализация по умолчанию.
     */
    @androidx.annotation.NonNull
    public final List<PlatformManager> getPlatformManagers() {
        // The list is rebuilt only when null or empty. The shared list in
        // PlatformManagerResolver.managers is built once per process under the resolver class
        // lock.
        if (platformManagers == null || platformManagers.isEmpty()) {
            if (PlatformManagerResolver.managers == null) {
                synchronized (PlatformManagerResolver.class) {
                    if (PlatformManagerResolver.managers == null) {
                        final ArrayList<PlatformManager> list = new ArrayList<>();
                        final PlatformManager huawei = PlatformManagerResolver.load("ru.pelraro.lanrabex.api.HuaweiPlatformManager");
                        if (huawei != null) {
                            list.add(huawei);
                        }
                        final PlatformManager firebase = PlatformManagerResolver.load("ru.pelraro.lanrabex.api.FirebasePlatformManager");
                        if (firebase != null) {
                            list.add(firebase);
                        }
                        // When neither named class loads, the default manager is added, so the
                        // list built here always has at least one entry.
                        if (list.isEmpty()) {
                            list.add(new PlatformManagerResolver.StubPlatformManager());
                        }
                        // Published only after it is fully filled, so other threads never see a
                        // partial list.
                        PlatformManagerResolver.managers = list;
                    }
                }
            }
            // This instance shares the same list object as the resolver.
            platformManagers = PlatformManagerResolver.managers;
        }

        return platformManagers;
    }

    public NotifyModule() {
        this.crashHandler = new CrashHandler();
        this.rejectionHandler = new RejectionHandler();
        this.pushListener = null;
    }

    /**
     * Обработчик необработанных исключений потоков lanrabex.
     */
    public final CrashHandler crashHandler;

    /**
     * Обработчик задач, отклонённых пулом потоков.
     */
    public final RejectionHandler rejectionHandler;
}
