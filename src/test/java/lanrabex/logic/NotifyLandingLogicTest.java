/*
 * Robolectric tests of how a pushed message moves through its landings: an activity screen with
 * images and buttons, web links, deep links, opening the app's main activity, dismissal, and the
 * errors counted when a target is missing or an image fails. Each test resets the library, starts
 * a local server for images and callbacks, and records the analytics events of four keys in order.
 * Pushes go through NotifyFacade.handlePushMessage, and started activities are read from the
 * shadow application. The last two tests build a NotifyMessageLogic directly and feed it
 * state-switch and delayed messages.
 */
package lanrabex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.COMPLETED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.LANDED;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.json.JsonParser;
import lanrabex.wiring.NotifyCore;
import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

@RunWith(RobolectricTestRunner.class)
public class NotifyLandingLogicTest {

    /** The app's launcher, registered by tests that need one. */
    public static class Main extends Activity {
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList, so the test can read it while the listener adds to it; each entry is
     * key=value.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    NotifyServerStub server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer();
        NotificationFactory.getInstance(app);
        // Only these four keys are recorded, so the event lists asserted below hold nothing else.
        NotifyCore.instance.apiComponent.eventManagerProvider.get().addListener(Arrays.asList(
                "NotifyMessageLandingOpened", "NotifyMessageErrorType", "NotifyMessageDismissed", "PromoButtonClicked"),
                (key, value, time) -> events.add(key + "=" + value));
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so it is stopped here.
        server.stop();
    }

    /**
     * Builds the push payload with single quotes, swapped for double quotes at the end. In it,
     * promo is an activity screen whose image leads to app and whose two buttons lead to site
     * (after an analytics action and a callback to the server's cb path) and to close. bad is a
     * web link without a url, deep is a deep link, app opens the main activity and close
     * dismisses.
     */
    String json(String id, String landingId, String image) {
        return ("{'id':'" + id + "','meta':'spring_sale','ttl':86400,'serverTimestamp':" + System.currentTimeMillis()
                + ",'type':'NOTIFICATION','notification':{'landingId':'" + landingId + "','landings':{"
                + "'promo':{'type':'ACTIVITY','activity':{'images':[{'url':'" + image + "','landingId':'app'}],"
                + "'buttons':[{'text':'Open the sale','landingId':'site','actions':[{'type':'ANALYTICS',"
                + "'key':'PromoButtonClicked','value':'open_sale'},{'type':'WEBLINK','key':'" + server.url() + "cb'}]},"
                + "{'text':'Not now','landingId':'close'}],'openActions':[],'dismissActions':[],'dismissLandingId':'app'}},"
                + "'site':{'type':'WEBLINK','webLink':{'url':'https://shop.example.com/sale'}},'bad':{'type':'WEBLINK'},"
                + "'deep':{'type':'DEEPLINK','deepLink':{'url':'lanrabex://sale'}},"
                + "'app':{'type':'OPEN_MAIN'},'close':{'type':'DISMISS'}}}}").replace('\'', '"');
    }

    /**
     * Pushes a message that starts at the given landing, with its image served by the test server.
     */
    void push(String id, String landingId) {
        NotifyFacade.handlePushMessage(app, TestSupport.SERVER_ID,
                Collections.singletonMap("lanrabex_data", json(id, landingId, server.url() + "img.png")));
    }

    /**
     * Polls until an activity has been started and returns its intent; each call takes the next
     * started intent, so one that is not read is left for the next call.
     */
    Intent next() throws InterruptedException {
        final Intent[] intent = new Intent[1];
        TestSupport.await("a started activity", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    NotifyLogicManager manager() {
        return NotifyCore.instance.apiComponent.logicManagerProvider.get();
    }

    /**
     * Waits for at least count events, not exactly count.
     */
    void awaitEvents(int count) throws InterruptedException {
        TestSupport.await(count + " events", () -> events.size() >= count);
    }

    /**
     * Makes Main both the launcher activity and the handler of lanrabex view intents, so the
     * OPEN_MAIN and DEEPLINK landings find a target; without it they fail.
     */
    void registerMain() throws Exception {
        final ComponentName main = new ComponentName(app, Main.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        final IntentFilter deepLink = new IntentFilter(Intent.ACTION_VIEW);
        deepLink.addDataScheme("lanrabex");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, deepLink);
    }

    /**
     * Checks that the intent targets NewImageAndTextActivity, then drives a real instance through
     * setup so its views and receiver run.
     */
    NewImageAndTextActivity show(Intent intent) {
        assertEquals(NewImageAndTextActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewImageAndTextActivity.class, intent).setup().get();
    }

    /** Runs the main looper (in-app answer, images) until the screen shows what is awaited. */
    static void render(BooleanSupplier done) throws InterruptedException {
        TestSupport.await("the landing screen", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.getAsBoolean();
        });
    }

    @Test
    public void activityLandingShowsScreenAndWebLinkButtonCompletes() throws Exception {
        push("msg-1001", "promo");
        final Intent intent = next();
        // The intent names the message and the screen of the promo landing.
        assertEquals("msg-1001", intent.getStringExtra(NewImageAndTextActivity.EXTRA_MESSAGE_KEY));
        assertEquals("promo", intent.getStringExtra(NewImageAndTextActivity.EXTRA_ACTIVITY_ID));
        final NewImageAndTextActivity activity = show(intent);
        final ViewGroup buttons = activity.findViewById(R.id.lanrabex_buttons);
        final ViewGroup images = activity.findViewById(R.id.lanrabex_images);
        // Robolectric's legacy graphics decode the stand-in server's answer as an image
        render(() -> buttons.getChildCount() == 2 && images.getChildCount() == 1
                && ((ImageView) images.getChildAt(0)).getDrawable() != null);
        // the in-app request reached the screen's receiver
        assertEquals("msg-1001", activity.payload.message.getId());
        assertEquals("Open the sale", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Not now", ((Button) buttons.getChildAt(1)).getText().toString());

        // The first button runs its analytics action, opens a browser for the site landing and
        // calls back to /cb; completion then empties the manager's logics and finishes the screen.
        buttons.getChildAt(0).performClick();
        final Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example.com/sale", browser.getDataString());
        TestSupport.await("the callback", () -> server.received.stream().anyMatch(r -> r.path.equals("/cb")));
        TestSupport.await("completion", () -> manager().logics.isEmpty());
        assertTrue(activity.isFinishing());
        // The screen's own opening comes first, then the web link, then the button's analytics
        // value.
        assertEquals(Arrays.asList("NotifyMessageLandingOpened=ACTIVITY", "NotifyMessageLandingOpened=WEBLINK",
                "PromoButtonClicked=open_sale"), events);
    }

    @Test
    public void notificationLandingsOpenTheirTargetAndCountFailures() throws Exception {
        // site opens the browser. bad, having no url, counts WebLinkError, and app before
        // registerMain counts MainActivityError.
        push("web", "site");
        awaitEvents(1);
        assertEquals("https://shop.example.com/sale", next().getDataString());
        push("bad", "bad");
        awaitEvents(2);
        push("no-main", "app");
        awaitEvents(3);
        // Neither failing landing started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once Main is registered, the deep link reaches Main with its data, app opens Main, and
        // close only dismisses.
        registerMain();
        push("deep", "deep");
        awaitEvents(4);
        final Intent deep = next();
        assertEquals(Main.class.getName(), deep.getComponent().getClassName());
        assertEquals("lanrabex://sale", deep.getDataString());
        push("main", "app");
        awaitEvents(5);
        assertEquals(Main.class.getName(), next().getComponent().getClassName());
        push("dismiss", "close");
        awaitEvents(6);
        assertEquals(Arrays.asList("NotifyMessageLandingOpened=WEBLINK", "NotifyMessageErrorType=WebLinkError",
                "NotifyMessageErrorType=MainActivityError", "NotifyMessageLandingOpened=DEEPLINK",
                "NotifyMessageLandingOpened=OPEN_MAIN", "NotifyMessageDismissed=ActivityClose"), events);
        TestSupport.await("completion", () -> manager().logics.isEmpty());
    }

    @Test
    public void dismissWithOpenMainDismissLandingOpensMainActivity() throws Exception {
        // Main is needed because promo's dismissLandingId is app, so closing the screen opens the
        // main activity.
        registerMain();
        push("msg-1002", "promo");
        final NewImageAndTextActivity activity = show(next());
        activity.findViewById(R.id.lanrabex_close).performClick();
        assertEquals(Main.class.getName(), next().getComponent().getClassName());
        TestSupport.await("completion", () -> manager().logics.isEmpty());
        assertTrue(events.contains("NotifyMessageDismissed=ActivityClose"));
    }

    @Test
    public void failedImageEndsMessageAndScreenWithoutMessageCloses() throws Exception {
        // An image URL that cannot be loaded fails the render: the screen finishes, the message
        // completes and the second event is LandingRenderError.
        NotifyFacade.handlePushMessage(app, TestSupport.SERVER_ID,
                Collections.singletonMap("lanrabex_data", json("msg-1003", "promo", "not a url")));
        final Intent intent = next();
        final NewImageAndTextActivity activity = show(intent);
        render(activity::isFinishing);
        TestSupport.await("completion", () -> manager().logics.isEmpty());
        // Only the second event is checked; the first is not asserted here.
        awaitEvents(2);
        assertEquals("NotifyMessageErrorType=LandingRenderError", events.get(1));

        // the message is no longer handled: the in-app request answers nothing and the screen closes
        final NewImageAndTextActivity late = show(intent);
        // Reopened with the same intent after completion, the screen finishes with no message in
        // its payload.
        render(late::isFinishing);
        assertNull(late.payload.message);
    }

    /**
     * Builds a logic from the same payload with its data in the given state; the tests pass it
     * messages by calling handleMessage directly.
     */
    BaseNotifyLogic logic(String key, NotifyLogicStateEnum state) throws Exception {
        final NotifyLogicManager manager = manager();
        final NotifyGcmMessage message = JsonParser.parse(json(key, "promo", "x"), NotifyGcmMessage.class);
        return new NotifyMessageLogic(manager.factory, new NotifyLogicData(key, message, state), manager.component);
    }

    /**
     * A NOTIFY_STATE_SWITCH message for the key, naming the state to enter.
     */
    static Message switchTo(String key, NotifyLogicStateEnum state) {
        return MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_SWITCH, key, state);
    }

    /**
     * A NOTIFY_STATE_DELAYED_MESSAGE for the key, wrapping a message of the given type whose
     * extras name the screen and, unless buttonIndex is -1, the button; -1 leaves the button index
     * out.
     */
    static Message delayed(String key, BusMessageType type, int buttonIndex, String activityId) {
        final Bundle extras = new Bundle();
        extras.putString(NewImageAndTextActivity.EXTRA_ACTIVITY_ID, activityId);
        if (buttonIndex != -1) {
            extras.putInt(NewImageAndTextActivity.EXTRA_BUTTON_INDEX, buttonIndex);
        }
        return MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE, key,
                MessageBusUtils.createMessage(type, extras));
    }

    @Test
    public void invalidAndOverlappingSwitchesCompleteTheMessage() throws Exception {
        final AtomicInteger updates = new AtomicInteger();
        // Counts update messages for the key done; the handler returns true only for those.
        NotifyCore.instance.getBus().register(Collections.singletonList(
                BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA), m -> "done".equals(m.obj) && updates.incrementAndGet() > 0);
        final BaseNotifyLogic done = logic("done", COMPLETED);
        // Switching to the state it is already in is handled.
        assertTrue(done.handleMessage(switchTo("done", COMPLETED)));
        final NotifyStateBase completed = done.currentState;
        // COMPLETED -> LANDED is not in the rules: the landing is not reopened, the message is completed
        assertTrue(done.handleMessage(switchTo("done", LANDED)));
        assertSame(completed, done.currentState);
        assertFalse(done.switching.get());
        // Both switches posted an update for done.
        TestSupport.await("two updates", () -> updates.get() == 2);
        // a switch for another message's key is not handled
        assertFalse(done.handleMessage(switchTo("other", LANDED)));

        // The logic is already marked as switching, so a switch that arrives now completes the
        // message: no state object is built and no activity is started.
        final BaseNotifyLogic overlapped = logic("overlap", LANDED);
        overlapped.switching.set(true);
        assertTrue(overlapped.handleMessage(switchTo("overlap", LANDED)));
        assertNull(overlapped.currentState);
        assertEquals(COMPLETED, overlapped.data.getState());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void delayedMessagesThatKeepTheStateReturnFalse() throws Exception {
        // The real switch to LANDED opens the promo screen; its intent is taken here so later
        // checks see only new starts.
        final BaseNotifyLogic logic = logic("keep", LANDED);
        assertTrue(logic.handleMessage(switchTo("keep", LANDED)));
        assertEquals("keep", next().getStringExtra(NewImageAndTextActivity.EXTRA_MESSAGE_KEY));
        // An open action for the current screen keeps LANDED, so handleMessage returns false.
        assertFalse(logic.handleMessage(delayed("keep", BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, -1, "promo")));
        // out-of-range and missing button indexes, and an unknown screen, change nothing
        assertFalse(logic.handleMessage(delayed("keep", BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, 2, "promo")));
        assertFalse(logic.handleMessage(delayed("keep", BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, -1, "promo")));
        assertFalse(logic.handleMessage(delayed("keep", BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, 0, "site")));
        // None of the four delayed messages changed the state, started an activity or logged
        // anything beyond the opening.
        assertEquals(LANDED, logic.currentState.state);
        assertEquals(LANDED, logic.data.getState());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.singletonList("NotifyMessageLandingOpened=ACTIVITY"), events);
        // a button that leaves the screen moves the message on
        assertTrue(logic.handleMessage(delayed("keep", BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, 1, "promo")));
        assertEquals(Arrays.asList("NotifyMessageLandingOpened=ACTIVITY", "NotifyMessageDismissed=ActivityClose"), events);
    }
}
