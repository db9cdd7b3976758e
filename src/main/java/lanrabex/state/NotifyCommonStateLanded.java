/*
 * Turns user events from a landed notification screen into analytics events, follow-up landings,
 * action processing and the next logic state. Every user-action branch except URL clicks first
 * calls prepareState(). It then looks up the landing whose key is the Bundle's "activity_id" in
 * getLandings(), and it goes on only when that landing has type ACTIVITY. COMPLETED ends the flow,
 * and null is returned wherever no new state is chosen. Subclasses supply prepareState() and the
 * landing map, and the work of opening landings and running actions is inherited from
 * NotifyCommonStateUI.
 */
package lanrabex.state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.component.EventsCollector;
import lanrabex.data.DataReceiver;
import lanrabex.utils.Logger;
import lanrabex.requests.RequestFactory;
import lanrabex.request.RequestExecutor;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.BigImage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Button;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public abstract class NotifyCommonStateLanded extends NotifyCommonStateUI {

    /**
     * The same Lazy instance is also passed to the superclass, where it is stored as
     * eventCollector, so both fields report through one collector.
     */
    public final Lazy<EventsCollector> analytics;
    /**
     * This is the same Context the superclass keeps as context, and it is used here to start the
     * browser activity for URL clicks.
     */
    public final Context appContext;

    public NotifyCommonStateLanded(NotifyLogicStateEnum state,
                                   NotifyLogicData data,
                                   Lazy<EventBus> eventBus,
                                   Lazy<EventsCollector> analytics,
                                   RequestExecutor executor,
                                   RequestFactory requestFactory,
                                   Context appContext,
                                   Lazy<NotifyApiSettings> apiSettingsLazy,
                                   Lazy<NetworkManager> networkManagerLazy) {
        super(state, data, eventBus, analytics, executor, requestFactory, appContext, apiSettingsLazy, networkManagerLazy);
        this.analytics = analytics;
        this.appContext = appContext;
    }

    /**
     * Each case either returns a state directly or breaks out to the final null. An
     * IllegalContentException from getLandings() or processActions() propagates to the caller
     * unchanged.
     */
    @Override
    @Nullable
    public NotifyLogicStateEnum handleMessage(@NonNull BusMessageType action, @NonNull Message payload) throws NotifyGcmMessage.IllegalContentException {
        Logger.debug("NotifyCommonStateLanded", "handle msg %s (data = %s)", action, payload);
        switch (action) {
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                final Bundle data = MessageBusUtils.getArg(payload, 0);
                // The payload carries the clicked URL as argument 1.
                final String url = MessageBusUtils.getArg(payload, 1);

                prepareState();

                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is required because startActivity is called on a Context that may
                    // not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);

                    analytics.get().collectEvent("NotifyMessageContentUrlClicked", url, getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                } catch (Throwable e) {
                    Logger.error("NotifyCommonStateLanded", "Failed to open web link", e);
                    analytics.get().collectEvent("NotifyMessageContentUrlError", url, getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                }

                return NotifyLogicStateEnum.COMPLETED;
            }
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                final Bundle data = MessageBusUtils.getSingleArg(payload);

                prepareState();

                // When the id is missing or empty, the code breaks out of the switch and null is
                // returned, with no analytics event.
                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final Map<String, Landing> landings = getLandings();

                    final Landing landing = landings.get(activityId);
                    // An unknown id or a landing that is not an ACTIVITY is ignored by returning
                    // null.
                    if (landing == null || landing.getType() != Landing.Type.ACTIVITY) {
                        return null;
                    }

                    final Landing.Activity params = landing.getActivity();

                    // The default of -1 makes a missing index fail the bounds check; with three
                    // buttons, only indexes 0 to 2 pass, and an index of 3 falls through to null.
                    final int id = data.getInt("button_index", -1);
                    if (id >= 0 && id < params.getButtons().length) {
                        final Button button = params.getButtons()[id];

                        final Landing btnLanding = button.getLanding(getLandings());

                        // The button's actions run only after its landing has been opened, so if
                        // openLanding throws, they are skipped.
                        final NotifyLogicStateEnum state = openLanding(btnLanding);
                        if (state != null) {
                            processActions(button.getActions());
                        }
                        return state;
                    }
                }
                break;
            }
            // A render failure is recorded as an error and ends the flow, and prepareState() is
            // not called for it.
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                analytics.get().collectEvent("NotifyMessageErrorType", "LandingRenderError", getMessageId(),
                        logicData.getMessage().getMessageType(), getEventParams());
                return NotifyLogicStateEnum.COMPLETED;
            }
            // A closed landing is recorded as a hide rather than a dismiss, through
            // hideActivity().
            case NOTIFY_MANAGER_LANDING_CLOSED: {
                return hideActivity();
            }
            // Unlike the button and open cases, every dismiss path returns COMPLETED, including an
            // unknown id or a non-ACTIVITY landing.
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                final Bundle data = MessageBusUtils.getSingleArg(payload);

                prepareState();

                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final Map<String, Landing> landings = getLandings();

                    final Landing landing = landings.get(activityId);
                    if (landing == null || landing.getType() != Landing.Type.ACTIVITY) {
                        return NotifyLogicStateEnum.COMPLETED;
                    }

                    final Landing.Activity params = landing.getActivity();

                    analytics.get().collectEvent("NotifyMessageDismissed", "ActivityClose", getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());

                    // Dismiss actions run before the dismiss landing is checked, and OPEN_MAIN is
                    // the only dismiss landing type acted on; any other type just completes.
                    processActions(params.getDismissActions());

                    if (params.getDismissLanding(getLandings()).getType() == Landing.Type.OPEN_MAIN) {
                        openMainActivity();
                    }

                    return NotifyLogicStateEnum.COMPLETED;
                }
                return NotifyLogicStateEnum.COMPLETED;
            }
            // The open actions are processed without changing state, so null is returned even on
            // success.
            case NOTIFY_MANAGER_OPEN_ACTION: {
                final Bundle data = MessageBusUtils.getSingleArg(payload);

                prepareState();

                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final Map<String, Landing> landings = getLandings();

                    final Landing landing = landings.get(activityId);
                    if (landing == null || landing.getType() != Landing.Type.ACTIVITY) {
                        return null;
                    }
                    final Landing.Activity params = landing.getActivity();

                    processActions(params.getOpenActions());

                    return null;
                }
                break;
            }
            case NOTIFY_MANAGER_REQUEST_DATA: {
                // The receiver comes from argument 1 and is handed the current message directly,
                // without prepareState() or any landing lookup.
                final DataReceiver receiver = MessageBusUtils.getArg(payload, 1);
                receiver.onReceive(logicData.getMessage());

                return null;
            }
            case NOTIFY_MANAGER_IMAGE_ACTION: {
                final Bundle data = MessageBusUtils.getSingleArg(payload);

                prepareState();

                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final Map<String, Landing> landings = getLandings();

                    final Landing landing = landings.get(activityId);
                    if (landing == null || landing.getType() != Landing.Type.ACTIVITY) {
                        return null;
                    }

                    final Landing.Activity params = landing.getActivity();

                    final BigImage[] images = params.getImages();
                    if (images != null) {
                        // Images are tried in array order, and the first image whose landing
                        // yields a non-null state has its actions processed and decides the
                        // result.
                        for (BigImage image : images) {

                            final Landing imageLanding = image.getLanding(getLandings());

                            final NotifyLogicStateEnum state = openLanding(imageLanding);
                            if (state != null) {
                                processActions(image.getActions());
                                return state;
                            }
                        }
                    }
                }
                break;
            }
        }

        // Message types not listed above, and the branches that break, end here with no state
        // change.
        return null;
    }

    /**
     * This is public so the hide event and completion can be triggered outside handleMessage; it
     * records "ActivityHide" and always returns COMPLETED.
     */
    public NotifyLogicStateEnum hideActivity() {
        analytics.get().collectEvent("NotifyMessageDismissed", "ActivityHide", getMessageId(),
                logicData.getMessage().getMessageType(), getEventParams());
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Called before the landing lookup in the button, dismiss, open and image branches, and before
     * the browser is started for URL clicks.
     */
    public abstract void prepareState();

    /**
     * Returns landings keyed by activity id; a call is made for each lookup, and the button and
     * image branches call it a second time to resolve the target landing.
     */
    public abstract Map<String, Landing> getLandings() throws NotifyGcmMessage.IllegalContentException;
}
