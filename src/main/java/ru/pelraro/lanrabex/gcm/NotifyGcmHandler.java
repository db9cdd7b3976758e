/*
 * Processes push payloads posted on the event bus. initialize subscribes to GCM_MESSAGE_RECEIVED,
 * and handleMessage accepts only messages whose sender equals the app instance's server id. It
 * parses the JSON, runs ordered filters for empty id, instance mismatch, duplicate and expired
 * TTL, records a delivery stats batch, then dispatches by message type. Notification, inapp and
 * banner messages may send a delivery-status request and are reposted as
 * NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED. Ping and fetch-content messages post settings-update or
 * fetch-data requests instead. The handledIds set is the only mutable state and is never cleared
 * here.
 */
package ru.pelraro.lanrabex.gcm;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

import lanrabex.component.EventsCollector;
import lanrabex.component.ContextBoundService;
import lanrabex.wiring.Initializer;
import lanrabex.instance.InstanceIdProvider;
import lanrabex.logging.ErrorReporter;
import lanrabex.utils.Logger;
import lanrabex.request.RequestExecutor;
import lanrabex.request.RequestLauncher;
import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.MessageHandler;
import lanrabex.requests.RequestFactory;
import lanrabex.json.JsonParser;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class NotifyGcmHandler implements MessageHandler, Initializer {

    public final EventBus eventBus;
    public final ContextBoundService appInstance;
    public final EventsCollector statsCollector;
    /**
     * Dagger Lazy wrappers: each dependency is created on its first get(), which happens only on
     * the paths that need it, such as the instance check, the TTL check or a delivery report.
     */
    public final Lazy<InstanceIdProvider> instanceIdProvider;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<RequestExecutor> apiClient;
    public final Lazy<RequestFactory> requestFactory;
    /**
     * Ids are added by isDuplicate after the empty-id and instance checks but before the TTL
     * check, so an id that arrives expired still blocks any later copy with the same id.
     */
    public final HashSet<String> handledIds = new HashSet<>();

    @Inject
    public NotifyGcmHandler(@NonNull EventBus eventBus,
                            @NonNull ContextBoundService appInstance,
                            @NonNull EventsCollector statsCollector,
                            @NonNull Lazy<InstanceIdProvider> instanceIdProvider,
                            @NonNull Lazy<NotifyApiSettings> apiSettings,
                            @NonNull Lazy<RequestExecutor> apiClient,
                            @NonNull Lazy<RequestFactory> requestFactory) {
        this.eventBus = eventBus;
        this.appInstance = appInstance;
        this.statsCollector = statsCollector;
        this.instanceIdProvider = instanceIdProvider;
        this.apiSettings = apiSettings;
        this.apiClient = apiClient;
        this.requestFactory = requestFactory;
    }

    // Priority passed to the statistics collector for events of this message.
    public static int getMessagePriority(@Nullable NotifyGcmMessage gcmMessage) {
        // Null is used for parse and format errors and gets 5, the same as a default-priority
        // message; only a non-default message gets 1.
        if (gcmMessage == null) {
            return 5;
        }

        return gcmMessage.isDefaultPriority() ? 5 : 1;
    }

    @Override
    public final void initialize() {
        // Subscribes only to GCM_MESSAGE_RECEIVED, which PushProcessWorker posts with from,
        // content and key arguments.
        eventBus.register(Collections.singletonList(BusMessageType.GCM_MESSAGE_RECEIVED), this);
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        BusMessageType type = MessageBusUtils.extractType(message, "NotifyGcmHandler");
        // Any other type returns false, so the message is not claimed as handled here.
        if (type != BusMessageType.GCM_MESSAGE_RECEIVED) {
            return false;
        }

        String from = MessageBusUtils.getArg(message, 0);
        // The app instance is loaded before its serverId is read, so the sender comparison does
        // not use unloaded state.
        appInstance.ensureLoaded();
        if (!appInstance.serverId.equals(from)) {
            // The message was not sent by this library's server.
            return false;
        }

        // Argument 1 is the lanrabex_data string; argument 2, the key, is not read by this
        // handler.
        String gcmMessage = MessageBusUtils.getArg(message, 1);
        Logger.info("NotifyGcmHandler", "gcm message received: %s", gcmMessage);
        try {
            NotifyGcmMessage par = JsonParser.parse(gcmMessage, NotifyGcmMessage.class);
            // The filters run in this order and each one records its own stats event; a dropped
            // message still returns true, so it counts as handled.
            if (isMetaEmpty(par)) {
                Logger.error("NotifyGcmHandler", "notification with empty id");
                return true;
            }

            if (isInstanceMismatch(par)) {
                Logger.error("NotifyGcmHandler", "notification with not matched instance id");
                return true;
            }

            if (isDuplicate(par)) {
                Logger.debug("NotifyGcmHandler", "notification dropped as a duplicate");
                return true;
            }

            // An expired message is still processed when its notification has silentShowExpired
            // set. If reading the notification throws IllegalContentException, the message is
            // dropped.
            if (isTtlExpired(par)) {
                Logger.error("NotifyGcmHandler", "notification ttl expired");
                try {
                    if (!par.getNotification().isSilentShowExpired()) {
                        return true;
                    }

                    Logger.debug("NotifyGcmHandler", "notification ttl expired, but silent show expired true");
                } catch (NotifyGcmMessage.IllegalContentException ex) {
                    return true;
                }
            }

            // Only messages that passed every filter reach this point and get a received time.
            par.setReceivedTimestamp(System.currentTimeMillis());

            // Send the received event into the statistics.
            HashMap<String, Object> params = new HashMap<>();
            // This batch is recorded for every type before dispatch, so PING and FETCH_CONTENT
            // messages also log Delivered.
            params.put("PushReceivedType", par.getType());
            params.put("PushStatus", "Delivered");
            statsCollector.collectEventBatch(params, par.getMeta(), getMessagePriority(par));
            switch (par.getType()) {
                case NOTIFICATION:
                    processNotification(par);
                    break;
                case INAPP:
                    processInapp(par);
                    break;
                case BANNER:
                    processBanner(par);
                    break;
                case PING:
                    Logger.info("NotifyGcmHandler", "process ping message: %s", gcmMessage);
                    statsCollector.collectEvent("PushStatus", "PingReceived", null, par.getMeta(), getMessagePriority(par));
                    eventBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null));
                    break;
                case FETCH_CONTENT:
                    eventBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_INAPP_FETCH_DATA, (Object) null));
                    break;
                default:
                    // An unknown type throws here, and the Throwable clause below records it as
                    // GeneralError.
                    throw new IllegalArgumentException("unexpected message type " + par.getType());
            }
        } catch (NotifyGcmMessage.IllegalContentException ex) {
            // Error events carry no meta and use the null priority of 5, because the message may
            // not have parsed.
            Logger.debug("NotifyGcmHandler", "failed to process server notification with illegal format", ex);
            statsCollector.collectEvent("PushStatus", "FormatError", null, null, getMessagePriority(null));
        } catch (JsonParseException ex) {
            Logger.debug("NotifyGcmHandler", "failed to process server notification with unexpected json", ex);
            statsCollector.collectEvent("PushStatus", "JsonError", null, null, getMessagePriority(null));
        } catch (Throwable ex) {
            // This also catches failures thrown inside the dispatch methods and the unknown-type
            // exception above. In each case the message is still reported as handled.
            ErrorReporter.report("NotifyGcmHandler", "failed to process server notification", ex);
            statsCollector.collectEvent("PushStatus", "GeneralError", null, null, getMessagePriority(null));
        }
        return true;
    }

    /**
     * Records Delivered and, when the message requests it, sends a push-status request stamped
     * with the current time converted to server time. It then reposts the message for downstream
     * consumers.
     */
    public final void processInapp(@NonNull NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        Logger.info("NotifyGcmHandler", "process inapp");
        statsCollector.collectEvent("PushStatus", "Delivered", null, message.getMeta(), getMessagePriority(message));
        if (message.shouldReportDelivery()) {
            RequestLauncher.launch("NotifyGcmHandler", apiClient.get(),
                    requestFactory.get().createPushStatusRequest(message.getMeta(),
                    "Delivered",
                    apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
        }

        eventBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }

    /**
     * Follows the same steps as processInapp; only the log text differs.
     */
    public final void processBanner(@NonNull NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        Logger.info("NotifyGcmHandler", "process banner");
        statsCollector.collectEvent("PushStatus", "Delivered", null, message.getMeta(), getMessagePriority(message));
        if (message.shouldReportDelivery()) {
            RequestLauncher.launch("NotifyGcmHandler", apiClient.get(),
                    requestFactory.get().createPushStatusRequest(message.getMeta(),
                    "Delivered",
                    apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
        }

        eventBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }

    public final boolean isMetaEmpty(@NonNull NotifyGcmMessage par) {
        // Tests only the id: a null or empty id records EmptyMeta with no meta and priority 5.
        if (TextUtils.isEmpty(par.getId())) {
            statsCollector.collectEvent("PushStatus", "EmptyMeta", null, null, getMessagePriority(null));
            return true;
        }

        return false;
    }

    public final boolean isInstanceMismatch(@NonNull NotifyGcmMessage par) {
        // A message with no instance id is accepted on any instance. Only a non-empty id that
        // differs from the provider's id is rejected.
        if (TextUtils.isEmpty(par.getInstanceId())) {
            return false;
        }

        if (!TextUtils.equals(par.getInstanceId(), instanceIdProvider.get().getId())) {
            statsCollector.collectEvent("PushStatus",
                    "InstanceNotMatched",
                    null,
                    par.getMeta(),
                    getMessagePriority(par));
            return true;
        }

        return false;
    }

    public final boolean isDuplicate(@NonNull NotifyGcmMessage par) {
        // HashSet.add returns false when the id is already present. For example, two copies with
        // id "a": the first add succeeds, the second returns false and is counted as Duplicate.
        if (!handledIds.add(par.getId())) {
            statsCollector.collectEvent("PushStatus", "Duplicate", null, par.getMeta(), getMessagePriority(par));
            return true;
        }

        return false;
    }

    public final boolean isTtlExpired(@NonNull NotifyGcmMessage par) {
        // A message without a TTL never expires; otherwise validateServerTTL decides from the
        // server timestamp, and a false result marks it expired.
        if (par.getTtl() == null) {
            return false;
        }

        if (apiSettings.get().validateServerTTL(par.getServerTimestamp(), par.getTtl())) {
            return false;
        }

        statsCollector.collectEvent("PushStatus", "TtlExpired", null, par.getMeta(), getMessagePriority(par));
        return true;
    }

    public final void processNotification(@NonNull NotifyGcmMessage par) throws NotifyGcmMessage.IllegalContentException {
        Logger.info("NotifyGcmHandler", "process notification");
        NotifyGcmMessage.Notification notification = par.getNotification();
        // Finds the landing that matches the notification's landing id; its type is recorded as
        // PushReceivedLandingType before the delivery report and repost, which match the other
        // content types.
        NotifyGcmMessage.Notification.Landing landing = notification.getLandings().find(notification.getLandingId());
        statsCollector.collectEvent("PushReceivedLandingType", landing.getType(), null, par.getMeta(), getMessagePriority(par));

        if (par.shouldReportDelivery()) {
            RequestLauncher.launch("NotifyGcmHandler", apiClient.get(),
                    requestFactory.get().createPushStatusRequest(par.getMeta(),
                    "Delivered",
                    apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
        }

        eventBus.post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, par));
    }
}
