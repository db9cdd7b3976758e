import android.app.Application;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.stub.NotifyServerStub;

/**
 * Example host app under Robolectric: starts the library, collects an event, lets the library
 * upload it to the notification server stand-in and prints what the library answered.
 */
@RunWith(RobolectricTestRunner.class)
public class LanrabexExample {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final NotifyServerStub server = new NotifyServerStub().start();
        try {
            // What an app gives in its lanrabex_server_id string and its configuration.
            NotifyFacade.serverId = "example-sender";
            NotifyFacade.getState().config = new NotifyApiConfig(server.url());

            final NotificationApi api = NotificationFactory.getInstance(app);
            System.out.println("instance id: " + api.getInstanceId());
            api.getPushToken(token -> System.out.println("push token: " + token));
            api.setUserId("example-user", true);
            api.getLastUserId((userId, time) -> System.out.println("user id: " + userId + " set at " + time));

            api.collectEvent("ExampleStarted", "hello", true);
            // Robolectric's clock moves only when told: let the library's report timer run out.
            for (int i = 0; i < 60 && server.eventsReceived() == 0; i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                Thread.sleep(100);
            }
            System.out.println("server received: " + server.received);
        } finally {
            server.stop();
        }
    }
}
