package lanrabex.logic;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.HashMap;
import java.util.Map;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.utils.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * One state of a message's logic. enter and handleDelayedMessage return the state the message
 * should move to; a released state handles nothing.
 */
public abstract class NotifyStateBase {

    public final NotifyLogicStateEnum state;
    public final NotifyLogicData data;
    /** The same data, under the name the landing states read it by. */
    public final NotifyLogicData logicData;
    public final Lazy<EventBus> eventBus;
    public volatile boolean released;

    /**
     * The settings and the network manager are taken for the states that need them; none here does.
     */
    public NotifyStateBase(NotifyLogicStateEnum state,
                           NotifyLogicData data,
                           Lazy<EventBus> eventBus,
                           Lazy<NotifyApiSettings> apiSettingsLazy,
                           Lazy<NetworkManager> networkManagerLazy) {
        this.state = state;
        this.data = data;
        this.logicData = data;
        this.eventBus = eventBus;
    }

    @Nullable
    public final NotifyLogicStateEnum enter(@Nullable NotifyLogicStateEnum from) throws NotifyGcmMessage.IllegalContentException {
        Logger.debug("NotifyStateBase", "Enter %s from %s for %s", state, from, data.getKey());
        return onEnter(from);
    }

    /**
     * Returns null, meaning not handled, once the state is released.
     */
    @Nullable
    public final NotifyLogicStateEnum handleDelayedMessage(@NonNull BusMessageType action, @NonNull Message message)
            throws NotifyGcmMessage.IllegalContentException {
        if (released) {
            Logger.debug("NotifyStateBase", "State %s of %s is released, skip %s", state, data.getKey(), action);
            return null;
        }
        return handleMessage(action, message);
    }

    public void release() {
        released = true;
    }

    @Nullable
    public abstract NotifyLogicStateEnum onEnter(@Nullable NotifyLogicStateEnum from) throws NotifyGcmMessage.IllegalContentException;

    @Nullable
    public abstract NotifyLogicStateEnum handleMessage(@NonNull BusMessageType action, @NonNull Message payload)
            throws NotifyGcmMessage.IllegalContentException;

    /** Event options naming the message: {MessageId: id}. */
    @NonNull
    public final Map<String, String> getMessageId() {
        final Map<String, String> options = new HashMap<>();
        options.put("MessageId", data.getMessage().getId());
        return options;
    }

    /** Event flags: the message's priority, as for the push's own events. */
    public final int getEventParams() {
        return NotifyGcmHandler.getMessagePriority(data.getMessage());
    }

    /** Options of the state-change event. */
    @NonNull
    public final Map<String, String> getStatisticsValue() {
        return getMessageId();
    }

    /** Flags of the state-change event. */
    public final int getStatisticsCount() {
        return getEventParams();
    }
}
