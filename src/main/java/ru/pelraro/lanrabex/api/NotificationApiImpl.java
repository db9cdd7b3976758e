/*
 * Turns public notification-API calls into bus messages, then handles those same messages on the
 * bus side. Each public method checks its input and packs its arguments with
 * MessageBusUtils.createMessage under a BusMessageType. Most send through the apiHub dispatcher; a
 * few post to messageBus directly. handleMessage reads the same argument positions back and passes
 * them to the events collector, settings, push-token manager or user-property adapter. The
 * constructor adds this instance to apiHub as an API group, initialize subscribes it to its
 * message types, and getPlugins hands most of the lazy dependencies to the hub.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import lanrabex.component.EventsCollector;
import lanrabex.component.SessionProvider;
import lanrabex.push.PushTokenManager;
import lanrabex.component.ContextBoundService;
import lanrabex.utils.Logger;
import lanrabex.debug.NotifyManagerDebug;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.download.NotifyDownloadManager;
import lanrabex.storage.EventsStorage;
import lanrabex.wiring.NotifyCore;
import lanrabex.wiring.Initializer;
import lanrabex.request.RequestExecutor;
import lanrabex.instance.InstanceIdProvider;
import lanrabex.tracking.TrackingNameEntry;
import lanrabex.tracking.TrackingNames;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * One object plays three roles: the application-facing facade (NotificationApi), a group the hub
 * collects plugins from (ApiGroup), and the bus handler (MessageHandler) for the messages the
 * facade sends.
 */
public final class NotificationApiImpl
    implements NotificationApi, ApiGroup, MessageHandler {

    /**
     * initialize registers this handler on this bus. The asynchronous path of
     * allowDeviceIdTracking and setUserProperty post here directly rather than through the apiHub
     * dispatcher.
     */
    @NonNull
    public final EventBus messageBus;

    /**
     * Gets this group in the constructor; most public methods queue their messages through its
     * dispatcher.
     */
    @NonNull
    public final NotifyCore apiHub;

    /**
     * Resolved on every getInstanceId call and left out of getPlugins.
     */
    @NonNull
    public final Lazy<InstanceIdProvider> instanceIdLazy;

    @NonNull
    public final Lazy<SessionProvider> sessionProviderLazy;

    // dependency for plugins
    @NonNull
    public final Lazy<RequestExecutor> requestExecutorLazy;

    /**
     * Receives every event, property and batch from handleMessage, and answers stored-event
     * queries.
     */
    @NonNull
    public final Lazy<EventsCollector> eventProcessorLazy;

    /**
     * Written by the SET_USER_ID and ALLOW_DEVICE_ID_TRACKING cases and read by the
     * REQUEST_USER_ID case.
     */
    @NonNull
    public final Lazy<NotifyApiSettings> settingsLazy;

    /**
     * Queried for the registration id when a REQUEST_PUSH_TOKEN message is handled.
     */
    @NonNull
    public final Lazy<PushTokenManager> pushTokenLazy;

    // plugin initialization dependency
    @NonNull
    public final Lazy<EventsStorage> storageLazy;
    // plugin initialization dependency
    @NonNull
    public final Lazy<ContextBoundService> serviceLazy;
    // plugin initialization dependency
    @NonNull
    public final Lazy<NetworkManager> networkLazy;
    /**
     * Its ready flag does two jobs: it selects extended tracing of incoming messages, and it
     * decides whether stored events are really queried or the listener just gets null.
     */
    @NonNull
    public final NotifyModule.CoreState debugConfig;
    @NonNull
    public final Lazy<NotifyManagerDebug> debugManagerLazy;
    @NonNull
    public final Lazy<NotifyDownloadManager> downloadManagerLazy;
    /**
     * Mutable holder whose nameMap, and the nameMap of its entry when one exists,
     * setTrackingNameMap overwrites.
     */
    @NonNull
    public final TrackingNames trackingNames;
    @NonNull
    public final Lazy<RequestExecutor> eventSenderLazy;
    @NonNull
    public final Lazy<EventsCollector> statsLazy;
    /**
     * Used only by the SET_USER_PROPERTY case and not returned from getPlugins.
     */
    @NonNull
    public final Lazy<UserPropertyApiAdapter> userPropertyLazy;

    /**
     * Dagger injects every dependency. Each Lazy wrapper defers building its object until the
     * first get() call, so nothing behind a Lazy is created by construction itself.
     */
    @Inject
    public NotificationApiImpl(
            @NonNull EventBus messageBus,
            @NonNull NotifyCore apiHub,
            @NonNull NotifyModule.CoreState debugConfig,
            @NonNull Lazy<InstanceIdProvider> instanceIdLazy,
            @NonNull Lazy<SessionProvider> sessionProviderLazy,
            @NonNull Lazy<RequestExecutor> requestExecutorLazy,
            @NonNull Lazy<EventsCollector> eventProcessorLazy,
            @NonNull Lazy<NotifyApiSettings> settingsLazy,
            @NonNull Lazy<PushTokenManager> pushTokenLazy,
            @NonNull Lazy<EventsStorage> storageLazy,
            @NonNull Lazy<ContextBoundService> serviceLazy,
            @NonNull Lazy<NetworkManager> networkLazy,
            @NonNull Lazy<NotifyManagerDebug> debugManagerLazy,
            @NonNull Lazy<NotifyDownloadManager> downloadManagerLazy,
            @NonNull TrackingNames trackingNames,
            @NonNull Lazy<RequestExecutor> eventSenderLazy,
            @NonNull Lazy<EventsCollector> statsLazy,
            @NonNull Lazy<UserPropertyApiAdapter> userPropertyLazy) {
        this.messageBus = messageBus;
        this.apiHub = apiHub;
        this.debugConfig = debugConfig;
        this.instanceIdLazy = instanceIdLazy;
        this.sessionProviderLazy = sessionProviderLazy;
        this.requestExecutorLazy = requestExecutorLazy;
        this.eventProcessorLazy = eventProcessorLazy;
        this.settingsLazy = settingsLazy;
        this.pushTokenLazy = pushTokenLazy;
        this.storageLazy = storageLazy;
        this.serviceLazy = serviceLazy;
        this.networkLazy = networkLazy;
        this.debugManagerLazy = debugManagerLazy;
        this.downloadManagerLazy = downloadManagerLazy;
        this.trackingNames = trackingNames;
        this.eventSenderLazy = eventSenderLazy;
        this.statsLazy = statsLazy;
        this.userPropertyLazy = userPropertyLazy;

        // Adds this instance to the hub as soon as it is built, before initialize has subscribed
        // it to any message type.
        apiHub.addApiGroup(this);
    }

    /**
     * Shared path for the non-deprecated collectEvent overloads. A null or empty key is rejected
     * with IllegalArgumentException. Otherwise a COLLECT_EVENT message is queued with four
     * arguments, key, value, extras and dropAfterTry, which handleMessage reads back at positions
     * 0 to 3.
     */
    public final void sendEvent(@NonNull  String key, @Nullable Object value, @Nullable  Map<String, String> extras, boolean dropAfterTry) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiHub.getDispatcher().sendMessage(MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_COLLECT_EVENT, key, value, extras, dropAfterTry));
    }

    /**
     * Flattens a parameter map by putting key in front of each parameter name, with no separator.
     * A null or empty map sends the bare key with a null value. One entry sends key plus its name
     * with that value: key "screen" and {"Main": 3} becomes "screenMain" = 3. Two or more entries
     * are sent together as one batch. asProperty picks the property message types over the event
     * ones.
     */
    @Deprecated
    public final <T> void sendEventMap(@NonNull String key, @NonNull Map<String, T> params, boolean asProperty, boolean dropAfterTry) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        Message eventMessage;
        if (params == null || params.isEmpty()) {
            if (asProperty) {
                // SET_PROPERTY carries three arguments, not the four of COLLECT_EVENT, matching
                // the positions its case in handleMessage reads.
                eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_PROPERTY, key, null, dropAfterTry);
            } else {
                eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, null, dropAfterTry);
            }
        } else if (params.size() == 1) {
            // a single entry is sent under one flat key
            final Map.Entry<String, T> entry = params.entrySet().iterator().next();
            final String paramKey = key + entry.getKey();
            final T value = entry.getValue();
            if (asProperty) {
                eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_PROPERTY, paramKey, value, dropAfterTry);
            } else {
                eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_COLLECT_EVENT, paramKey, value, null, dropAfterTry);
            }
        } else {
            // A new map is built because every key is rewritten. Prefixing the same key onto
            // distinct names keeps them distinct, so no entry overwrites another.
            final HashMap<String, T> outputParams = new HashMap<String, T>();
            for (Map.Entry<String, T> entry : params.entrySet()) {
                final String paramKey = key + entry.getKey();
                outputParams.put(paramKey, entry.getValue());
            }
            final BusMessageType messageType;
            if (asProperty) {
                messageType = BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH;
            } else {
                messageType = BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH;
            }
            // The batch message holds only the map and the flag; the batch cases in handleMessage
            // read these two from the Object[] in msg.obj.
            eventMessage = MessageBusUtils.createMessage(messageType, outputParams, dropAfterTry);
        }

        apiHub.getDispatcher().sendMessage(eventMessage);
    }

    /**
     * The convenience overloads below all route through sendEvent, passing null for an absent
     * value or extras and false for an absent dropAfterTry.
     */
    @Override
    public void collectEvent(@NonNull String key) {
        sendEvent(key, null, null, false);
    }

    @Override
    public void collectEvent(@NonNull String key, boolean dropAfterTry) {
        sendEvent(key, null, null, dropAfterTry);
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Map<String, String> extras) {
        sendEvent(key, null, extras, false);
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Map<String, String> extras, boolean dropAfterTry) {
        sendEvent(key, null, extras, dropAfterTry);
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object value) {
        sendEvent(key, value, null, false);
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object value, boolean dropAfterTry) {
        sendEvent(key, value, null, dropAfterTry);
    }

    /**
     * Delegates with dropAfterTry set to false.
     */
    @Deprecated
    @Override
    public void collectEvent(@NonNull String key, @NonNull Bundle extra) {
        collectEvent(key, extra, false);
    }

    /**
     * Flattens a Bundle the same way sendEventMap flattens event maps. Key "buy" with a Bundle
     * holding only "Id" = 7 sends one event "buyId" = 7; a Bundle of two entries becomes one
     * COLLECT_EVENT_BATCH. Values are read with Bundle.get, so they keep whatever type the Bundle
     * holds.
     */
    @Deprecated
    @Override
    public void collectEvent(@NonNull String key, @NonNull Bundle extra, boolean dropAfterTry) {
        Message eventMessage;
        if (extra == null || extra.isEmpty()) {
            eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, null, dropAfterTry);
        } else if (extra.size() == 1) {
            // a single entry is sent under one flat key
            String paramKey = extra.keySet().iterator().next();
            Object paramValue = extra.get(paramKey);
            eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_COLLECT_EVENT, key + paramKey, paramValue, null, dropAfterTry);
        } else {
            final HashMap<String, Object> batch = new HashMap<String, Object>();
            for (String paramKey : extra.keySet()) {
                Object paramValue = extra.get(paramKey);
                batch.put(key + paramKey, paramValue);
            }
            eventMessage = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH, batch, dropAfterTry);
        }

        apiHub.getDispatcher().sendMessage(eventMessage);
    }

    /**
     * Event side of sendEventMap, so parameter names get key as a prefix and a map of several
     * entries becomes a batch.
     */
    @Deprecated
    @Override
    public void collectEventParams(@NonNull String key, @NonNull Map<String, String> parameters) {
        sendEventMap(key, parameters, false, false);
    }

    @Deprecated
    @Override
    public void collectEventParams(@NonNull String key, @NonNull Map<String, String> parameters, boolean dropAfterTry) {
        sendEventMap(key, parameters, false, dropAfterTry);
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> extras) {
        sendEvent(key, value, extras, false);
    }

    @Override
    public void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> extras, boolean dropAfterTry) {
        sendEvent(key, value, extras, dropAfterTry);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    @Override
    public void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> properties) {
        // The Object-valued map passes through the same generic flattening as the String-valued
        // one.
        sendEventMap(key, properties, false, false);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    @Override
    public void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> properties, boolean dropAfterTry) {
        sendEventMap(key, properties, false, dropAfterTry);
    }

    @Override
    public void collectEventBatch(@NonNull Map<String, Object> batchParams) {
        collectEventBatch(batchParams, false);
    }

    /**
     * Unlike sendEventMap, the map is sent as it is, with no key prefixing. A null or empty map
     * sends nothing and raises no error.
     */
    @Override
    public void collectEventBatch(@NonNull Map<String, Object> batchParams, boolean dropAfterTry) {
        if (batchParams == null || batchParams.isEmpty()) {
            // ignore silently
            return;
        }

        final Message eventMessage = MessageBusUtils.createMessage(
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH, batchParams, dropAfterTry);
        apiHub.getDispatcher().sendMessage(eventMessage);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setProperty(@NonNull String key, @Nullable Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiHub.getDispatcher().sendMessage(MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_PROPERTY, key, value, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPropertyObjects(@NonNull String key, @NonNull Map<String, Object> properties) {
        // Property side of sendEventMap: names are prefixed with key, and more than one entry
        // becomes a SET_PROPERTY_BATCH message.
        sendEventMap(key, properties, true, false);
    }

    @Override
    public void setPropertyBatch(@NonNull Map<String, Object> batchParams) {
        // Like collectEventBatch, a null or empty map is skipped without a message, and the keys
        // are not prefixed.
        if (batchParams == null || batchParams.isEmpty()) {
            // ignore silently
            return;
        }

        apiHub.getDispatcher().sendMessage(
            MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH, batchParams, false));
    }

    @Override
    public void setPropertyParams(@NonNull String key, @NonNull Map<String, String> params) {
        // Same path as setPropertyObjects, but for String values.
        sendEventMap(key, params, true, false);
    }

    /**
     * When dropAfterTry is true the id is applied synchronously. A one-thread executor runs
     * dispatchSync, and get() blocks the caller until that run ends. Interruption, or a handler
     * failure wrapped in ExecutionException, is logged and swallowed, so the caller never sees it.
     * When it is false the message is queued and the call returns at once.
     */
    @Override
    public void setUserId(@Nullable final String userId, boolean dropAfterTry) {
        if (dropAfterTry) {
            try {
                final ExecutorService executor = Executors.newFixedThreadPool(1);
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            apiHub.getDispatcher().dispatchSync(MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_USER_ID, userId));
                        }
                    }).get();
                } finally {
                    // Shutting down in finally lets the pool's only thread end after its task,
                    // even when get() throws.
                    executor.shutdown();
                }
            } catch (Exception e) {
                Logger.error("NotificationApi", "Failed to run setUserId synchronous method", e);
            }
        } else {
            final Message message = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_USER_ID, userId);
            apiHub.getDispatcher().sendMessage(message);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void getLastUserId(@Nullable UserIdListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        final Message message = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_REQUEST_USER_ID, listener);
        apiHub.getDispatcher().sendMessage(message);
    }

    @Override
    public String getInstanceId() {
        // Runs on the calling thread and returns directly, unlike the message-based methods.
        return instanceIdLazy.get().getId();
    }

    @Override
    public NotifyDownloadManager getNotifyDownloadManager() {
        return downloadManagerLazy.get();
    }

    @Override
    public void getPushToken(@Nullable PushTokenListener listener) {
        // The listener is called back from handleMessage with the registration id from the
        // push-token manager.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        final Message message = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN, listener);
        apiHub.getDispatcher().sendMessage(message);
    }

    /**
     * The blocking path mirrors setUserId. The non-blocking path posts to messageBus itself
     * instead of queuing through the apiHub dispatcher.
     */
    @Override
    public void allowDeviceIdTracking(final boolean allowDeviceIdTracking, boolean dropAfterTry) {
        if (dropAfterTry) {
            try {
                final ExecutorService executor = Executors.newFixedThreadPool(1);
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            apiHub.getDispatcher().dispatchSync(MessageBusUtils.createMessage(
                                BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allowDeviceIdTracking));
                        }
                    }).get();
                } finally {
                    executor.shutdown();
                }
            } catch (Exception e) {
                Logger.error("NotificationApi", "Failed to run allowDeviceIdTracking synchronous method", e);
            }
        } else {
            messageBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allowDeviceIdTracking));
        }
    }

    /**
     * Stores the caller's map reference in both holders, not a copy, so later changes to that map
     * are seen through both. A null map is stored as given.
     */
    @Override
    public void setTrackingNameMap(Map<Class, String> trackingNameMap) {
        trackingNames.nameMap = trackingNameMap;
        final TrackingNameEntry entry = trackingNames.entry;
        if (entry != null) {
            entry.nameMap = trackingNameMap;
        }
    }

    @Override
    public NotifyManagerDebug getNotifyManagerDebug() {
        return debugManagerLazy.get();
    }

    /**
     * Answered in handleMessage: with null while debugConfig.ready is false, otherwise with the
     * collector's permanent events through an adapter.
     */
    @Override
    public void queryStoredEvents(@NonNull StoredEventListener listener) {
        final Message message = MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS, listener);
        apiHub.getDispatcher().sendMessage(message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Extended tracing applies only while debugConfig.ready is set.
        BusMessageType busMessage = MessageBusUtils.extractMessageType(msg, "NotificationApi", debugConfig.ready ?
            MessageBusUtils.TraceMode.EXTENDED : MessageBusUtils.TraceMode.NONE);
        switch (busMessage) {
            case NOTIFY_API_COLLECT_EVENT: {
                final String name = MessageBusUtils.getArg(msg, 0);
                final Object value = MessageBusUtils.getArg(msg, 1);
                final Map<String, String> extras = MessageBusUtils.getArg(msg, 2);
                final boolean dropAfterTry = MessageBusUtils.getArg(msg, 3);
                // flag bits passed to the events collector
                int flags = 0;
                // Every event and property case sets the same bit 4 for dropAfterTry. The property
                // cases set it on top of Event.FLAG_PROPERTY, where the event cases start from 0.
                if (dropAfterTry) {
                    flags |= 4;
                }
                eventProcessorLazy.get().collectEvent(name, value, extras, null, flags);
                return true;
            }
            case NOTIFY_API_SET_PROPERTY: {
                final String name = MessageBusUtils.getArg(msg, 0);
                final Object value = MessageBusUtils.getArg(msg, 1);
                final boolean dropAfterTry = MessageBusUtils.getArg(msg, 2);


                // The FLAG_PROPERTY bit is what turns the same collectEvent call into a property
                // rather than an event.
                int flags = Event.FLAG_PROPERTY;
                if (dropAfterTry) {
                    flags |= 4;
                }
                eventProcessorLazy.get().collectEvent(name, value, null, null, flags);
                return true;
            }
            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                final Object args = msg.obj;
                // Batch payloads are read from msg.obj directly rather than through getArg.
                // Anything that is not an Object[] is logged with the type's name and rejected
                // with IllegalArgumentException.
                if (!(args instanceof Object[])) {
                    Logger.error("MessageBusUtils", String.format(Locale.US,
                            "Argument map must be non null (%s)", MessageBusUtils.TYPES[msg.what]));
                    throw new IllegalArgumentException("Argument map must be non null");
                }
                // Unchecked cast: element 0 is assumed to be the map the sender put there.
                final Map<String, Object> batch = (Map<String, Object>) ((Object[]) args)[0];
                final boolean dropAfterTry = MessageBusUtils.getArg(msg, 1);
                int flags = 0;
                if (dropAfterTry) {
                    flags |= 4;
                }
                eventProcessorLazy.get().collectEventBatch(batch, null, flags);
                return true;
            }
            case NOTIFY_API_SET_PROPERTY_BATCH: {
                final Object args = msg.obj;
                if (!(args instanceof Object[])) {
                    Logger.error("MessageBusUtils", String.format(Locale.US,
                            "Argument map must be non null (%s)", MessageBusUtils.TYPES[msg.what]));
                    throw new IllegalArgumentException("Argument map must be non null");
                }
                final Map<String, Object> batch = (Map<String, Object>) ((Object[]) args)[0];
                final boolean dropAfterTry = MessageBusUtils.getArg(msg, 1);
                int flags = Event.FLAG_PROPERTY;
                if (dropAfterTry) {
                    flags |= 4;
                }
                eventProcessorLazy.get().collectEventBatch(batch, null, flags);
                return true;
            }
            case NOTIFY_API_SET_USER_ID: {
                // The id is read straight from msg.obj as a String, and null is passed through to
                // the settings.
                final String userId = (String) msg.obj;
                settingsLazy.get().setUserId(userId);
                return true;
            }
            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
                // The single boolean argument goes to the settings unchanged.
                final boolean allowDeviceIdTracking = MessageBusUtils.getSingleArg(msg);
                settingsLazy.get().allowDeviceIdTracking(allowDeviceIdTracking);
                return true;
            }
            case API_INTERNAL_UNHANDLED_EXCEPTION: {
                // Turns the crash into an event whose value is the thread name on its own line
                // followed by the stack trace. The text is cut to its first 500 characters, so a
                // 1,200-character trace keeps characters 0 to 499. If writing the trace fails, the
                // event is still collected with a null value.
                final Pair<Thread, Throwable> data = MessageBusUtils.getSingleArg(msg);
                final Throwable throwable = data.second;
                String extra = null;
                Thread thread = data.first;
                int maxAttachedExceptionLength = 500;
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    // Naming UTF-8 for both the PrintStream and toString makes the bytes decode
                    // with the same charset they were written in. The checked
                    // UnsupportedEncodingException from this constructor is caught below.
                    final PrintStream printStream = new PrintStream(stream, false,"UTF-8");
                    try {
                        if (thread != null) {
                            printStream.append(thread.getName()).append("\n");
                        }
                        throwable.printStackTrace(printStream);
                        extra = stream.toString("UTF-8");
                        if (extra.length() > maxAttachedExceptionLength) {
                            extra = extra.substring(0, maxAttachedExceptionLength);
                        }
                    } catch (Exception e) {
                        extra = null;
                    } finally {
                        // Closed in finally on both the success and failure paths.
                        printStream.close();
                    }
                } catch (UnsupportedEncodingException unexpectedException) {
                    extra = null;
                }

                eventProcessorLazy.get()
                        .collectEvent("UnhandledException", extra, null, null, 5);
                return true;
            }
            case API_INTERNAL_SILENT_EXCEPTION: {
                // Records a one-line summary, never the stack. The message is taken from the
                // throwable, but the class name from its cause when there is one. Thread "main",
                // message "x" and an IllegalStateException cause give "main: x
                // (java.lang.IllegalStateException)". A null throwable gives "Throwable is null".
                final Pair<Thread, Throwable> data = MessageBusUtils.getSingleArg(msg);
                Thread thread = data.first;
                Throwable throwable = data.second;
                String extra = "Throwable is null";
                if (throwable != null) {
                    Throwable cause = throwable.getCause() != null? throwable.getCause(): throwable;
                    extra = String.format(Locale.US, "%s (%s)", throwable.getMessage(), cause.getClass().getName());
                }
                if (thread != null) {
                    extra = String.format(Locale.US, "%s: %s", thread.getName(), extra);
                }
                eventProcessorLazy.get()
                        .collectEvent("SilentException", extra, null, null, 5);
                return true;
            }
            case NOTIFY_API_REQUEST_PUSH_TOKEN: {
                final PushTokenListener listener = MessageBusUtils.getSingleArg(msg);
                // Catching Throwable means a failing token lookup or a throwing application
                // listener is only logged, and the message still counts as handled.
                try {
                    final String token = pushTokenLazy.get().getRegistrationId();
                    listener.onReceived(token);
                } catch (Throwable e) {
                    Logger.error("NotificationApi", "Error in application's push token listener call", e);
                }
                return true;
            }
            case NOTIFY_API_REQUEST_USER_ID: {
                final UserIdListener listener = MessageBusUtils.getSingleArg(msg);
                try {
                    final Pair<String, Long> lastUserId = settingsLazy.get().getUserId();
                    // A null pair means no id has been stored; the listener then gets two nulls.
                    if (lastUserId == null) {
                        listener.onReceived(null, null);
                    } else {
                        listener.onReceived(lastUserId.first, lastUserId.second);
                    }
                } catch (Throwable e) {
                    Logger.error("NotificationApi", "Error in application's user id listener call", e);
                }
                return true;
            }
            case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
                final StoredEventListener listener = MessageBusUtils.getSingleArg(msg);
                // When debugConfig.ready is false the listener is answered at once with null, and
                // the collector is never asked.
                if (!debugConfig.ready) {
                    listener.onReceived(null);
                } else {
                    eventProcessorLazy.get().queryPermanentEvents(null, null, new StoredEventListenerAdapter(listener));
                }
                return true;
            }
            case NOTIFY_API_SET_USER_PROPERTY: {
                // Arguments 0 and 1 are the list and listener that setUserProperty packed; the
                // adapter reports its result through that listener.
                List<UserProperty> userProperties = MessageBusUtils.getArg(msg, 0);
                UserPropertyApi.OnResultListener listener = MessageBusUtils.getArg(msg, 1);
                userPropertyLazy.get().setUserProperty(userProperties, listener);
                return true;
            }
            default:
                // Logged through Logger.error with the type as a format argument; returning false
                // reports the message as not handled.
                Logger.error("NotificationApi", "message %s is not supported", busMessage);
                return false;
        }
    }

    /**
     * Builds a new raw LinkedList on each call, holding twelve lazy dependencies. The raw type
     * lets Lazy wrappers of unrelated types into a List<Lazy<Initializer>>, so the generic element
     * type is not checked. instanceIdLazy and userPropertyLazy are not in the list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Lazy<Initializer>> getPlugins() {
        final LinkedList plugins = new LinkedList();
        plugins.add(eventProcessorLazy);
        plugins.add(settingsLazy);
        plugins.add(serviceLazy);
        plugins.add(pushTokenLazy);
        plugins.add(storageLazy);
        plugins.add(requestExecutorLazy);
        plugins.add(debugManagerLazy);
        plugins.add(sessionProviderLazy);
        plugins.add(networkLazy);
        plugins.add(downloadManagerLazy);
        plugins.add(eventSenderLazy);
        plugins.add(statsLazy);
        return plugins;
    }

    @Override
    public void initialize() {
        // Subscribes this handler to the twelve types its switch covers, including the two
        // internal exception types that no method here sends.
        messageBus.register(Arrays.asList(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                BusMessageType.NOTIFY_API_SET_PROPERTY,
                BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                BusMessageType.NOTIFY_API_SET_USER_ID,
                BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
                BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN,
                BusMessageType.NOTIFY_API_REQUEST_USER_ID,
                BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS,
                BusMessageType.NOTIFY_API_SET_USER_PROPERTY,
                BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                BusMessageType.API_INTERNAL_SILENT_EXCEPTION
        ), this);
    }

    @Override
    public void setUserProperty(@NonNull UserProperty userProperty,@NonNull UserPropertyApi.OnResultListener listener) {
        // Wraps the single property in an immutable one-element list and reuses the list overload.
        setUserProperty(Collections.singletonList(userProperty), listener);
    }

    @Override
    public void setUserProperty(@NonNull List<UserProperty> userProperties,@NonNull UserPropertyApi.OnResultListener listener) {
        // Posted straight to messageBus with the list and listener as arguments 0 and 1; no
        // empty-list or null check is made here.
        messageBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SET_USER_PROPERTY, userProperties, listener));
    }
}
