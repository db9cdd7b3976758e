/*
 * Dagger singleton component built from two modules; it exposes the core object, device lock,
 * event bus, alarm control, location, session id and SIM readers, a shared background thread pool,
 * a startup-config change hook, and a message post that blocks until the core worker has handled
 * the message.
 */
package lanrabex.wiring;

import dagger.Component;

import android.os.Message;

import java.util.concurrent.ThreadPoolExecutor;

import javax.inject.Singleton;

import lanrabex.bus.EventBus;
import lanrabex.system.DeviceLock;
import lanrabex.system.LocationProvider;
import lanrabex.telephony.SimCardReader;
import lanrabex.utils.SessionIdGenerator;
import ru.pelraro.notify.core.api.NotifyModule;

@Singleton
@Component(modules = {CoreModule.class, NotifyModule.class})
public interface AppComponent {

    NotifyCore get();

    DeviceLock getLock();

    EventBus getBus();

    AlarmController getAlarmManager();

    LocationProvider getLocation();

    SessionIdGenerator getSessionIdGenerator();

    SimCardReader getSimCardReader();

    /**
     * Returns after the handlers of the message ran on the core worker.
     */
    void postAndWait(Message message);

    ThreadPoolExecutor getBackgroundWorker();

    void onApplicationStartConfigChanged();
}
