/*
 * Carries out landings and action lists for the notification UI states, and turns each into an
 * activity launch, an analytics event or a callback request. openLanding maps a landing type to
 * the next state. WEBLINK, DEEPLINK, DISMISS and OPEN_MAIN lead to COMPLETED, while WEBVIEW and
 * ACTIVITY return LANDED without launching anything. A failed launch is caught and logged, then
 * reported as a "NotifyMessageErrorType" event, and the result is still COMPLETED. Each event
 * carries the message id, the message type and getEventParams(). processActions runs a landing's
 * or button's actions in order.
 */
package lanrabex.state;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import lanrabex.bus.EventBus;
import lanrabex.component.EventsCollector;
import lanrabex.utils.Logger;
import lanrabex.logic.NotifyStateBase;
import lanrabex.requests.RequestFactory;
import lanrabex.request.RequestExecutor;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Action;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public abstract class NotifyCommonStateUI extends NotifyStateBase {

    /**
     * Analytics events from every branch of openLanding, openMainActivity and processActions go
     * through this collector.
     */
    public final Lazy<EventsCollector> eventCollector;
    /**
     * Runs the callback requests that WEBLINK actions build through requestFactory.
     */
    public final RequestExecutor callbackExecutor;
    public final RequestFactory requestFactory;
    public final Context context;

    public NotifyCommonStateUI(NotifyLogicStateEnum state,
                               NotifyLogicData data,
                               Lazy<EventBus> eventBus,
                               Lazy<EventsCollector> eventCollector,
                               RequestExecutor executor,
                               RequestFactory requestFactory,
                               Context context,
                               Lazy<NotifyApiSettings> apiSettingsLazy,
                               Lazy<NetworkManager> networkManagerLazy) {
        super(state, data, eventBus, apiSettingsLazy, networkManagerLazy);
        this.eventCollector = eventCollector;
        this.callbackExecutor = executor;
        this.requestFactory = requestFactory;
        this.context = context;
    }

    /**
     * Only the DEEPLINK and WEBLINK branches catch launch errors; a landing type not listed makes
     * the default branch throw IllegalArgumentException.
     */
    public final NotifyLogicStateEnum openLanding(@NonNull Landing landing) throws NotifyGcmMessage.IllegalContentException {
        switch (landing.getType()) {
            case WEBLINK: {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landing.getWebLink().getUrl()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getType(), getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                } catch (Throwable e) {
                    Logger.error("NotifyCommonStateUI", "Failed to open web link", e);
                    eventCollector.get().collectEvent("NotifyMessageErrorType", "WebLinkError", getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                }

                return NotifyLogicStateEnum.COMPLETED;
            }
            // A deep link is first offered to this app's own activities that resolve it, by
            // explicit class; only if none starts is the implicit intent used, which lets the
            // system pick any handler.
            case DEEPLINK: {
                try {
                    final Uri uri = Uri.parse(landing.getDeepLink().getUrl());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    final List<ResolveInfo> queryResult = context.getPackageManager().queryIntentActivities(intent, 0);

                    final List<ActivityInfo> localActivities = new ArrayList<>(queryResult.size());
                    for (ResolveInfo info : queryResult) {
                        final ActivityInfo actInfo = info.activityInfo;
                        // TextUtils.equals treats a null package name as unequal, so entries from
                        // other packages are filtered out here.
                        if (actInfo != null && TextUtils.equals(context.getPackageName(), actInfo.packageName)) {
                            localActivities.add(actInfo);
                        }
                    }

                    Logger.debug("NotifyCommonStateUI", "Found activities for deep link: %s\n%s", uri, localActivities);

                    boolean isLocalActivityLaunched = false;
                    // If two local activities match and the first fails in Class.forName or
                    // startActivity, the second is tried; the loop stops at the first successful
                    // launch.
                    for (ActivityInfo info : localActivities) {
                        try {
                            final Intent localIntent = new Intent(context, Class.forName(info.name));
                            localIntent.setData(uri);
                            localIntent.setAction(Intent.ACTION_VIEW);
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(localIntent);
                            isLocalActivityLaunched = true;

                            Logger.debug("NotifyCommonStateUI", "Local activity %s launched for deep link: %s", info.name, uri);
                            // the first local activity that starts handles the link
                            break;
                        } catch (Throwable error) {
                            Logger.error("NotifyCommonStateUI", "Failed to open deep link with local ", error);
                        }
                    }
                    if (!isLocalActivityLaunched) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                    eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getType(), getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                } catch (Throwable e) {
                    Logger.error("NotifyCommonStateUI", "Failed to open deep link", e);
                    eventCollector.get().collectEvent("NotifyMessageErrorType", "DeepLinkError", getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                }
                return NotifyLogicStateEnum.COMPLETED;
            }
            // No activity is started here; returning LANDED leaves the landed UI state in charge
            // of showing the content.
            case WEBVIEW: {
                return NotifyLogicStateEnum.LANDED;
            }
            case ACTIVITY: {
                return NotifyLogicStateEnum.LANDED;
            }
            // A DISMISS landing counts as "ActivityClose", the same event the dismiss message
            // records.
            case DISMISS: {
                eventCollector.get().collectEvent("NotifyMessageDismissed", "ActivityClose", getMessageId(),
                        logicData.getMessage().getMessageType(), getEventParams());
                return NotifyLogicStateEnum.COMPLETED;
            }
            case OPEN_MAIN: {
                return openMainActivity();
            }
            default: {
                throw new IllegalArgumentException("Type is not supported: " + landing.getType());
            }
        }
    }

    /**
     * The success flag makes both a missing launch intent and a thrown exception record one
     * "MainActivityError" event, and COMPLETED is returned in every case.
     */
    public final NotifyLogicStateEnum openMainActivity() {
        boolean success = false;

        try {
            // This is null when the app has no launcher activity, which leads to the warning
            // branch.
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                eventCollector.get().collectEvent("NotifyMessageLandingOpened", Landing.Type.OPEN_MAIN, getMessageId(),
                        logicData.getMessage().getMessageType(), getEventParams());
                success = true;
            } else {
                Logger.warn("NotifyCommonStateUI", "Failed to find main activity");
            }
        } catch (Throwable e) {
            Logger.error("NotifyCommonStateUI", "Failed to start main activity", e);
        }

        if (!success) {
            eventCollector.get().collectEvent("NotifyMessageErrorType", "MainActivityError", getMessageId(),
                    logicData.getMessage().getMessageType(), getEventParams());
        }

        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Actions run in array order, so an unsupported type throws after the earlier actions have
     * already taken effect and skips the ones after it.
     */
    public final void processActions(@NonNull Action[] actions) throws NotifyGcmMessage.IllegalContentException {
        Logger.debug("NotifyCommonStateUI", "Process non visualized actions (count = %d)", actions.length);
        for (Action action : actions) {
            switch (action.getType()) {
                case ANALYTICS: {
                    // An analytics action uses its own key and value as the event's name and
                    // value.
                    eventCollector.get().collectEvent(action.getKey(), action.getValue(), getMessageId(),
                            logicData.getMessage().getMessageType(), getEventParams());
                    break;
                }
                case WEBLINK: {
                    try {
                        // For a WEBLINK action, the key is passed to the request factory to build
                        // a callback request; errors from building or submitting it are caught and
                        // reported as "ContentFormatError".
                        callbackExecutor.execute(requestFactory.createCallbackRequest(action.getKey()));
                    } catch (Throwable error) {
                        eventCollector.get().collectEvent("NotifyMessageErrorType", "ContentFormatError", getMessageId(),
                                logicData.getMessage().getMessageType(), getEventParams());

                        Logger.error("NotifyCommonStateUI", error, "failed to execute callback url: %s", action.getKey());
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Type is not supported: " + action.getType());
                }
            }
        }
    }
}
