/*
 * The LANDED state of a message's logic. On entry it finds the landing the notification names and
 * lets the base class's openLanding choose the next state. When that choice stays LANDED, it
 * starts NewImageAndTextActivity for an ACTIVITY landing, passing the message key and the landing
 * id as extras. If no screen can be shown, a LandingRenderError event is counted and the message
 * moves to COMPLETED. The landings are read from the stored message each time they are needed.
 */
package lanrabex.state;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.bus.EventBus;
import lanrabex.component.EventsCollector;
import lanrabex.request.RequestExecutor;
import lanrabex.requests.RequestFactory;
import lanrabex.utils.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * LANDED: entering it opens the message's landing; an ACTIVITY landing is shown by
 * NewImageAndTextActivity, whose events the base class handles.
 */
public final class NotifyLandingState extends NotifyCommonStateLanded {

    public NotifyLandingState(NotifyLogicData data,
                              Lazy<EventBus> eventBus,
                              Lazy<EventsCollector> analytics,
                              RequestExecutor executor,
                              RequestFactory requestFactory,
                              Context appContext,
                              Lazy<NotifyApiSettings> apiSettingsLazy,
                              Lazy<NetworkManager> networkManagerLazy) {
        super(NotifyLogicStateEnum.LANDED, data, eventBus, analytics, executor, requestFactory, appContext,
                apiSettingsLazy, networkManagerLazy);
    }

    /**
     * Opens the notification's landing. Only an ACTIVITY landing has a screen to stay on; any other
     * landing that would stay (WEBVIEW) is counted as LandingRenderError and completes the message.
     */
    @Override
    @Nullable
    public NotifyLogicStateEnum onEnter(@Nullable NotifyLogicStateEnum from) throws NotifyGcmMessage.IllegalContentException {
        final Notification notification = logicData.getMessage().getNotification();
        // Picks, among the notification's landings, the one whose id the notification names.
        final Landing landing = notification.getLandings().find(notification.getLandingId());
        final NotifyLogicStateEnum next = openLanding(landing);
        // Any state other than LANDED chosen by openLanding is returned as it is, and no screen is
        // started here.
        if (next != NotifyLogicStateEnum.LANDED) {
            return next;
        }

        if (landing.getType() == Landing.Type.ACTIVITY) {
            try {
                // The activity finds the message again through the key and landing id extras.
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the
                // application context, not on an activity.
                final Intent intent = new Intent(appContext, NewImageAndTextActivity.class)
                        .putExtra(NewImageAndTextActivity.EXTRA_MESSAGE_KEY, logicData.getKey())
                        .putExtra(NewImageAndTextActivity.EXTRA_ACTIVITY_ID, notification.getLandingId())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                // The opened event is counted only after startActivity has returned, so a start
                // that throws is never reported as opened.
                analytics.get().collectEvent("NotifyMessageLandingOpened", landing.getType(), getMessageId(),
                        logicData.getMessage().getMessageType(), getEventParams());
                return NotifyLogicStateEnum.LANDED;
            } catch (Throwable e) {
                Logger.error("NotifyLandingState", "Failed to start landing activity", e);
            }
        } else {
            Logger.warn("NotifyLandingState", "No screen for landing %s", landing.getType());
        }
        // Reached both when the start threw and when the landing type has no screen. In either
        // case the error is counted and the message goes to COMPLETED instead of staying LANDED
        // with nothing shown.
        analytics.get().collectEvent("NotifyMessageErrorType", "LandingRenderError", getMessageId(),
                logicData.getMessage().getMessageType(), getEventParams());
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Nothing to prepare: the landings are read from the message, and content errors surface from
     * getLandings.
     */
    @Override
    public void prepareState() {
    }

    @Override
    @NonNull
    public Map<String, Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        return logicData.getMessage().getNotification().getLandings();
    }
}
