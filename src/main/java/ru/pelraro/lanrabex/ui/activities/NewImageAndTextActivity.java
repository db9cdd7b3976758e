/*
 * Reads the message key and landing id from the intent, passes the payload to NotifyFacade, and
 * builds the landing on the UI thread once the callback fires. The ended flag is shared by every
 * exit path: end, render and onDestroy check it, so each screen sends at most one ending action.
 * Actions go out through IntentProcessWorker with the message key and the landing id, plus the
 * index when a button was pressed.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import lanrabex.bus.BusMessageType;
import lanrabex.download.NotifyDownloadManager;
import lanrabex.inapp.InAppPayload;
import lanrabex.utils.Logger;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.BigImage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.utils.IntentProcessWorker;

/**
 * The landing screen of an ACTIVITY landing: shows its images and buttons and reports open, clicks,
 * dismiss (close button), close (leaving otherwise) and image failures as NOTIFY_MANAGER_* actions.
 */
public class NewImageAndTextActivity extends Activity {

    public static final String EXTRA_MESSAGE_KEY = "message_key";
    public static final String EXTRA_ACTIVITY_ID = "activity_id";
    public static final String EXTRA_BUTTON_INDEX = "button_index";

    /**
     * Passed to submitInAppRequest; render and onDestroy read its message, and a null message
     * means nothing is shown or reported.
     */
    public final InAppPayload payload = new InAppPayload();
    public String messageKey;
    public String activityId;
    /** Set once an action that ends the screen was sent, or when there is nothing to show. */
    public boolean ended;
    public boolean reportOpen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanrabex_activity_landing);
        messageKey = getIntent().getStringExtra(EXTRA_MESSAGE_KEY);
        activityId = getIntent().getStringExtra(EXTRA_ACTIVITY_ID);
        // Without both ids no action could name its landing, so the screen closes at once; ended
        // is set so that onDestroy reports nothing.
        if (TextUtils.isEmpty(messageKey) || TextUtils.isEmpty(activityId)) {
            ended = true;
            finish();
            return;
        }
        // True only on a fresh start, not after recreation from saved state, so a rotation does
        // not send a second open.
        reportOpen = savedInstanceState == null;
        // -1 means no button, so send leaves out the button index extra.
        findViewById(R.id.lanrabex_close).setOnClickListener(v -> end(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, -1));
        // The callback may arrive on another thread, so render is moved to the UI thread before it
        // touches views.
        NotifyFacade.submitInAppRequest(this, messageKey, payload, () -> runOnUiThread(this::render));
    }

    public void render() {
        // The callback can arrive after an ending action or while the activity is going away, when
        // there is nothing left to draw.
        if (ended || isFinishing() || isDestroyed()) {
            return;
        }
        final NotifyGcmMessage message = payload.message;
        if (message == null) {
            // The message is no longer handled: nothing to show or report.
            ended = true;
            finish();
            return;
        }
        final Landing.Activity landing;
        try {
            // Content that cannot be read as this landing throws IllegalContentException, which
            // ends the screen as a render failure.
            landing = message.getNotification().getLandings().find(activityId).getActivity();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            Logger.error("NewImageAndTextActivity", "Failed to render landing %s", activityId, e);
            end(BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, -1);
            return;
        }

        final NotifyDownloadManager downloads = NotificationFactory.getInstance(this).getNotifyDownloadManager();
        final ViewGroup images = findViewById(R.id.lanrabex_images);
        for (BigImage image : landing.getImages()) {
            final ImageView view = new ImageView(this);
            view.setContentDescription(getString(R.string.lanrabex_landing_image));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(v -> end(BusMessageType.NOTIFY_MANAGER_IMAGE_ACTION, -1));
            // Height 0 with weight 1 splits the container's height equally in a vertical layout,
            // so three images each get a third.
            images.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            downloads.loadImage(image.getUrl(), (url, bitmap) -> {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    // One failed image ends the whole screen; callbacks for the other images then
                    // reach end, which returns at its ended check.
                    end(BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, -1);
                }
            });
        }

        final ViewGroup buttons = findViewById(R.id.lanrabex_buttons);
        final NotifyGcmMessage.Notification.Button[] landingButtons = landing.getButtons();
        for (int i = 0; i < landingButtons.length; i++) {
            // Copied into a final local so each listener captures its own index; the second button
            // sends 1.
            final int index = i;
            final Button view = new Button(this);
            view.setText(landingButtons[i].getText());
            view.setOnClickListener(v -> end(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, index));
            buttons.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Open is sent only after the views are built, and only once even if render runs again.
        if (reportOpen) {
            reportOpen = false;
            send(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, -1);
        }
    }

    /** Leaving the screen without a choice (back, task removal) is reported as closed. */
    @Override
    protected void onDestroy() {
        // isFinishing separates leaving the screen from a configuration change, which destroys the
        // activity without finishing it and must not report closed.
        if (isFinishing() && !ended && payload.message != null) {
            ended = true;
            send(BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED, -1);
        }
        super.onDestroy();
    }

    /**
     * Only the first ending action is sent; later clicks or image failures are dropped, because
     * ended is checked before send.
     */
    public void end(BusMessageType action, int buttonIndex) {
        if (ended) {
            return;
        }
        ended = true;
        send(action, buttonIndex);
        finish();
    }

    public void send(BusMessageType action, int buttonIndex) {
        final Map<String, Object> params = new HashMap<>();
        params.put(EXTRA_MESSAGE_KEY, messageKey);
        params.put(EXTRA_ACTIVITY_ID, activityId);
        // A negative index means the action is not a button's, so the extra is left out.
        if (buttonIndex >= 0) {
            params.put(EXTRA_BUTTON_INDEX, buttonIndex);
        }
        // The application context is used because the activity usually finishes right after this
        // call.
        IntentProcessWorker.enqueue(getApplicationContext(), action.name(), params);
    }
}
