/*
 * Creates one logic per received notification and routes the bus messages about it to that logic.
 * NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED makes a NotifyMessageLogic that starts in LANDED and is
 * stored under the message id. Other registered messages are looked up by the key in their first
 * argument and handed to that logic's handleMessage. A logic that throws is completed instead of
 * passing the error on.
 */
package lanrabex.logic;

import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.MessageHandler;
import lanrabex.factory.LogicStateFactory;
import lanrabex.logging.ErrorReporter;
import lanrabex.utils.Logger;
import lanrabex.wiring.Initializer;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

/**
 * Keeps one logic per received notification, keyed by the message id, and routes the state and
 * landing-screen messages to it. A logic is dropped once its data is COMPLETED. Runs on the core
 * worker only.
 */
public final class NotifyLogicManager implements MessageHandler, Initializer {

    public final EventBus bus;
    public final NotifyApiComponent component;
    public final LogicStateFactory factory;
    public final Map<String, BaseNotifyLogic> logics = new HashMap<>();

    public NotifyLogicManager(EventBus bus, NotifyApiComponent component, LogicStateFactory factory) {
        this.bus = bus;
        this.component = component;
        this.factory = factory;
    }

    @Override
    public void initialize() {
        final List<BusMessageType> types = new ArrayList<>();
        // Every type whose name starts with NOTIFY_MANAGER_ is routed here, so a new type with
        // that prefix arrives without further changes, and renaming a type changes its routing.
        for (BusMessageType type : BusMessageType.values()) {
            if (type.name().startsWith("NOTIFY_MANAGER_")) {
                types.add(type);
            }
        }
        types.add(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED);
        types.add(BusMessageType.NOTIFY_STATE_SWITCH);
        types.add(BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE);
        bus.register(types, this);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        final BusMessageType type = MessageBusUtils.extractType(message, "NotifyLogicManager");
        if (type == BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED) {
            final NotifyGcmMessage gcmMessage = MessageBusUtils.getSingleArg(message);
            final String key = gcmMessage.getId();
            // A repeated delivery of the same id keeps the existing logic and counts as handled.
            if (logics.containsKey(key)) {
                Logger.warn("NotifyLogicManager", "Message %s is already handled", key);
                return true;
            }
            final BaseNotifyLogic logic = new NotifyMessageLogic(factory,
                    new NotifyLogicData(key, gcmMessage, NotifyLogicStateEnum.LANDED), component);
            // Stored before initialize(), so a message for this key handled during initialize
            // finds the logic.
            logics.put(key, logic);
            logic.initialize();
            return true;
        }

        final String key = getKey(message);
        final BaseNotifyLogic logic = key == null ? null : logics.get(key);
        if (logic == null) {
            Logger.debug("NotifyLogicManager", "No message %s for %s", key, type);
            // Returning false tells EventBus this handler did not take the message; messages for
            // an unknown or already removed key end here.
            return false;
        }
        if (type == BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA) {
            // Removal happens only on an update-data message, so a completed logic keeps its entry
            // until such a message arrives.
            if (logic.data.getState() == NotifyLogicStateEnum.COMPLETED) {
                logics.remove(key);
                Logger.debug("NotifyLogicManager", "Message %s completed", key);
            }
            return true;
        }
        try {
            return logic.handleMessage(message);
        } catch (Exception e) {
            // Content the state cannot act on ends the message.
            ErrorReporter.report("NotifyLogicManager", e, "Failed to handle %s for %s", type, key);
            // The entry is removed only by a later update-data message that finds the state
            // COMPLETED.
            logic.complete();
            return true;
        }
    }

    /**
     * The message key is argument 0: as a String, or in the extras Bundle of a landing-screen action.
     */
    @Nullable
    public static String getKey(@NonNull Message message) {
        // For a single-argument message this is obj itself, otherwise element 0 of the argument
        // array. Any other type, or a Bundle without the key extra, gives null.
        final Object arg = MessageBusUtils.getArg(message, 0);
        if (arg instanceof Bundle) {
            return ((Bundle) arg).getString(NewImageAndTextActivity.EXTRA_MESSAGE_KEY);
        }
        return arg instanceof String ? (String) arg : null;
    }
}
