/*
 * Holds the notification logic in its final state: onEnter and handleMessage both return COMPLETED
 * whatever they are given, so once reached, no message moves the machine elsewhere.
 */
package lanrabex.state;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.logic.NotifyStateBase;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class NotifyCompletedState extends NotifyStateBase {
    public NotifyCompletedState(NotifyLogicData data,
                                Lazy<EventBus> eventBus,
                                Lazy<NotifyApiSettings> apiSettingsLazy,
                                Lazy<NetworkManager> networkManagerLazy) {
        super(NotifyLogicStateEnum.COMPLETED, data, eventBus, apiSettingsLazy, networkManagerLazy);
    }

    @Override
    @NonNull
    public final NotifyLogicStateEnum onEnter(@Nullable NotifyLogicStateEnum from) throws NotifyGcmMessage.IllegalContentException {
        return NotifyLogicStateEnum.COMPLETED;
    }

    @Override
    @Nullable
    public final NotifyLogicStateEnum handleMessage(@NonNull BusMessageType action, @NonNull Message payload) throws NotifyGcmMessage.IllegalContentException {
        return NotifyLogicStateEnum.COMPLETED;
    }
}
