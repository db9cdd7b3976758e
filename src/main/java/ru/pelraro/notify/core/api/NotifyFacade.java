/*
 * Keeps process-wide singletons for the notification core in static volatile fields and creates
 * each lazily under a lock on NotifyFacade.class: the module, the component built from it, and the
 * cached server id. getComponent stores the caller's context in the module state before building
 * the component, and loadServerId later uses that stored context when it resolves the platform
 * manager. Incoming push data must pass a server id check and an installation check before it is
 * queued to WorkManager for PushProcessWorker. In-app requests run on the component's background
 * worker, where dispatchRequest posts a bus message and always runs the finalize callback.
 */
package ru.pelraro.notify.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;


import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Future;

import lanrabex.inapp.InAppPayload;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.BusMessageType;
import lanrabex.data.DataReceiver;
import lanrabex.storage.FlagChecker;
import lanrabex.storage.FlagCheckers;
import lanrabex.storage.InstallationStore;
import lanrabex.utils.FileUtils;
import lanrabex.utils.Logger;
import lanrabex.wiring.AppComponent;
import lanrabex.wiring.ComponentProvider;
import lanrabex.wiring.PlatformManagerResolver;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.PushProcessWorker;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

/**
 * Высокоуровневый механизм доступа к внутреннему состоянию фабрики
 * уведомлений и сервису в целом.
 *
 * @see NotifyModule
 */
public final class NotifyFacade
{
    /**
     * Created on demand by getModule; its state keeps the application Context, hence the lint
     * suppression.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile NotifyModule moduleInstance;

    /**
     * Инициализированный компонент сервиса.
     */
    public static volatile AppComponentFactory component;

    /**
     * Выполнены ли отложенные задачи при первом обращении к API.
     * @see #getApi(Context)
     */
    public static volatile boolean initialized = false;

    /**
     * Задачи, выполняемые при первом обращении к API.
     */
    public static final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    /**
     * Кэшированный ID сервера.
     */
    public static volatile String serverId;

    /**
     * Получить всё внутреннее состояние сервиса, при первом вызове создав компонент.
     *
     * @param context контекст приложения.
     * @return провайдер компонента сервиса.
     * @see #getModule
     */
    @NonNull
    public static ComponentProvider getComponent(@NonNull Context context) {
        // Double-checked creation: the unlocked read skips the lock once the component exists, and
        // the second check under the lock stops two racing callers from building two components.
        if (component == null) {
            synchronized (NotifyFacade.class) {

                if (component == null) {
                    // getModule takes the same class lock, and Java monitors are reentrant, so
                    // calling it while holding the lock cannot deadlock.
                    final NotifyModule module = getModule();
                    // Stored before the component exists so getDebugSettings and loadServerId can use it.
                    module.state.context = context;
                    // The volatile write comes after the context is stored, so a thread that sees
                    // a non-null component also sees that context.
                    component = new AppComponentFactory(module);
                }
            }
        }
        return component;
    }

    /**
     * Получить внутреннее состояние сервиса. Не инициирует фабрику уведомлений.
     *
     * @return внутреннее состояние сервиса уведомлений.
     * @see #getComponent(Context)
     */
    public static NotifyModule getModule() {
        // Reading the volatile field into a local lets the fast path read it once; it is read
        // again under the lock because another thread may have created the module meanwhile.
        NotifyModule module = moduleInstance;
        if (module == null) {
            synchronized (NotifyFacade.class) {
                module = moduleInstance;
                if (module == null) {
                     moduleInstance = module = new NotifyModule();
                }
            }
        }
        return module;
    }

    /**
     * Creates the module if needed but, unlike getComponent, never sets its context.
     */
    public static NotifyModule.CoreState getState() {
        return getModule().state;
    }

    /**
     * Сообщает компоненту об изменении конфигурации, если он уже создан.
     */
    public static void notifyConfigChanged() {
        // A single read into a local keeps the null check and the call on the same object; before
        // getComponent has run, this does nothing.
        final AppComponentFactory current = component;
        if (current != null)
             current.get().onApplicationStartConfigChanged();
    }

    /**
     * При первом вызове выполняет отложенные задачи и возвращает компонент сервиса.
     */
    public static AppComponent getApi(@NonNull final Context context) {
        // The pending tasks run only on the first getApi call, while the class lock is held; tasks
        // queued after that are not run here. The flag is set after the loop, so if a task throws
        // it stays false and the next call runs the whole list again.
        if (!initialized) {
            synchronized (NotifyFacade.class) {
                if (!initialized) {
                    for (final Runnable runnable : pendingTasks) {
                        runnable.run();
                    }

                    initialized = true;
                }
            }
        }
        // getComponent stores this context only if the component does not exist yet.
        return getComponent(context).get();
    }

    /**
     * Проверяет наличие файлов-признаков установки lanrabex.
     */
    public static boolean isInstalled(final @NonNull Context context) {
        final FlagChecker checker = InstallationStore.checker;
        // The path of the first flag file is built once and cached in InstallationStore; later
        // calls reuse it even when given a different context.
        if (InstallationStore.installationFile == null) {
            InstallationStore.installationFile = new File(FileUtils.getStorageDir(context), "NOTIFY_INSTALLATION");
        }
        // Either flag file is enough: the first is tested with the store's checker, the second
        // with the default checker, and the second path is rebuilt on every call.
        return checker.check(InstallationStore.installationFile)
                || FlagCheckers.defaultChecker.check(new File(FileUtils.getStorageDir(context), "VERIFY_INSTALLATION"));
    }

    /**
     * Ставит обработку входящего push-сообщения в очередь {@link WorkManager}, если сообщение
     * адресовано текущему серверу и библиотека установлена.
     */
    public static void handlePushMessage(@NonNull final Context context,
                                         @Nullable final String from,
                                         @NonNull final Map<String, String> data) {
        Logger.debug("InternalFactory", "message received from %s with data %s", from, data);
        final String serverId;
        // A null or empty sender falls back to the configured server id, so such messages pass the
        // id check below and depend only on isInstalled.
        if (from == null || TextUtils.isEmpty(from)) {
            serverId = NotifyFacade.getServerId(context);
        } else {
            serverId = from;
        }

        // Example: with server id "123", a message from "123" on an installed app is queued, while
        // one from "456" is only logged as unknown.
        if (TextUtils.equals(serverId, NotifyFacade.getServerId(context)) &&
                isInstalled(context)) {
            // The copy leaves the caller's map untouched; the "from" entry overwrites any key of
            // that name in the data.
            final HashMap<String, String> extras = new HashMap<>(data);
            extras.put("from", serverId);
            // WorkManager input must be a Data object, so each entry is copied into it as a
            // string.
            final Data.Builder builder = new Data.Builder();
            for (final Map.Entry<String, String> entry : extras.entrySet()) {
                builder.putString(entry.getKey(), entry.getValue());
            }
            final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushProcessWorker.class)
                    .setInputData(builder.build())
                    .build();
            // The worker runs later; this method returns right after enqueueing.
            WorkManager.getInstance(context).enqueue(request);
        } else {
            Logger.warn("InternalFactory", String.format("Unknown serverId = %s, expected = %s"
                    , serverId, getServerId(context)));
        }
    }

    /**
     * Возвращает ID сервера, определяя его при первом вызове.
     * @see #loadServerId(Context)
     */
    @NonNull
    public static String getServerId(@NonNull final Context context) {
        // Cache the server id
        if (serverId == null) {
            // Same double-checked pattern as getComponent; whatever loadServerId returns,
            // including its "empty" fallback, is cached, so later calls do not look again.
            synchronized (NotifyFacade.class) {
                if (serverId == null) {
                    serverId = loadServerId(context);
                }
            }
        }

        return serverId;
    }

    /**
     * Запрашивает данные in-app сообщения в фоновом воркере компонента.
     * @see #dispatchRequest(Context, String, DataReceiver, Runnable)
     */
    public static Future submitInAppRequest(@NonNull final NewImageAndTextActivity activity,
                                            @NonNull final String messageKey,
                                            @NonNull final InAppPayload command,
                                            @NonNull final Runnable finalizeCallback) {
        // The activity serves as the context for both the component and the request, and the
        // in-app payload is passed on as the data receiver.
        return getComponent(activity).get().getBackgroundWorker().submit(() -> {
            dispatchRequest(activity, messageKey, command, finalizeCallback);
        });
    }

    /**
     * Определяет ID сервера: через {@link ru.pelraro.lanrabex.api.PlatformManager}, строковый ресурс
     * или meta-data манифеста. Если ID не найден, возвращает {@code "empty"}.
     *
     * @see #getServerId(Context)
     */
    @NonNull
    public static String loadServerId(@NonNull final Context context) {
        final NotifyModule module = getModule();
        // The platform manager is resolved once and stored in the module; resolution uses the
        // context stored by getComponent, not the one passed here.
        if (module.platformManager == null) {
            module.platformManager = PlatformManagerResolver.resolve(
                    module.state.context, module.getPlatformManagers()
            );
        }
        // Lookup order: the platform manager's id, then the string resource, then manifest
        // meta-data; the first non-empty value wins.
        final String regId = module.platformManager.getId(context);
        if (regId != null && !TextUtils.isEmpty(regId)) {
            return regId;
        }

        final String resId = context.getResources().getString(R.string.lanrabex_server_id);
        if (!TextUtils.isEmpty(resId))
            return resId;

        // Readiness only picks the log level below: warn once the state is ready, error before
        // that.
        final boolean ready = getModule().state.ready;
        final String metaName = "ru.pelraro.lanrabex.server_id",
                     metaPrefix = "server_id:";
        if (!TextUtils.isEmpty(metaName)) {
            String id = null;
            // Any failure here, such as a missing meta-data bundle causing a NullPointerException
            // on getString, is logged and leaves id null.
            try {
                id = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(),
                                                PackageManager.GET_META_DATA)
                            .metaData
                            .getString(metaName);
            } catch (final Throwable throwable) {
                Logger.error("Utils", "Failed to load meta-data", throwable);
            }
            if (id != null && !TextUtils.isEmpty(id)) {
                // Example: "server_id:42" returns "42". A value that is only the prefix strips to
                // empty, is logged as illegal, and the full value is returned unchanged.
                if (id.startsWith(metaPrefix)) {
                    final String stripped = id.substring(metaPrefix.length());
                    if (!TextUtils.isEmpty(stripped)) {
                        return stripped;
                    }
                    if (ready) {
                        Logger.warn("InternalFactory", "%s server id provided in Manifest is illegal", "Lanrabex");
                    } else {
                        Logger.error("InternalFactory", "%s server id provided in Manifest is illegal", "Lanrabex");
                    }
                }
                // A value without the prefix is returned as it is.
                return id;
            }
            if (ready) {
                Logger.warn("InternalFactory", "%s server id must be provided ether in an application Manifest or in %s.xml (see %sFactory class javadoc)", "Lanrabex", "lanrabex", "Notification");
            } else {
                Logger.error("InternalFactory", "%s server id must be provided ether in an application Manifest or in %s.xml (see %sFactory class javadoc)", "Lanrabex", "lanrabex", "Notification");
            }
            // The fallback is returned instead of throwing, and getServerId caches it.
            return "empty";
        } else {
            throw new IllegalArgumentException("Manifest key must be not empty");
        }
    }

    /**
     * Posts through getApi, so if this is the first API use it also runs the pending tasks before
     * the request.
     */
    public static void dispatchRequest(
            final Context context,
            final String messageKey,
            final DataReceiver command,
            final Runnable finalizeCallback
    ) {
        try {
            // The data request is wrapped inside a delayed state message, both addressed with
            // messageKey.
            final Message requestMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE, messageKey, MessageBusUtils.createMessage(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA, messageKey, command));
            getApi(context).postAndWait(requestMessage);
        } catch (final Exception exception) {
            // Errors are logged and not rethrown, so a caller cannot tell success from failure by
            // an exception.
            Logger.error("InternalFactory", "Failed request inapp data", exception);
        }finally {
            // Runs after success and failure alike, so the caller's cleanup always happens.
            finalizeCallback.run();
        }
    }
}
