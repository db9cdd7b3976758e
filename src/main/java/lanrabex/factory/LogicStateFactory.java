/*
 * Turns a logic's state enum and its stored data into the object that runs that state, wiring in
 * the parts that state uses from the component's lazy handles. Only LANDED and COMPLETED have
 * state objects; any other value throws IllegalArgumentException.
 */
package lanrabex.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import lanrabex.bus.EventBus;
import lanrabex.component.EventsCollector;
import lanrabex.logic.NotifyStateBase;
import lanrabex.request.RequestExecutor;
import lanrabex.requests.RequestFactory;
import lanrabex.state.NotifyCompletedState;
import lanrabex.state.NotifyLandingState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Makes the state object for a state of a message's logic.
 */
public final class LogicStateFactory {

    public final Context context;
    public final Lazy<EventBus> bus;
    public final Lazy<EventsCollector> events;
    public final Lazy<RequestExecutor> executor;
    public final Lazy<RequestFactory> requestFactory;
    public final Lazy<NotifyApiSettings> settings;
    public final Lazy<NetworkManager> network;

    public LogicStateFactory(Context context,
                             Lazy<EventBus> bus,
                             Lazy<EventsCollector> events,
                             Lazy<RequestExecutor> executor,
                             Lazy<RequestFactory> requestFactory,
                             Lazy<NotifyApiSettings> settings,
                             Lazy<NetworkManager> network) {
        this.context = context;
        this.bus = bus;
        this.events = events;
        this.executor = executor;
        this.requestFactory = requestFactory;
        this.settings = settings;
        this.network = network;
    }

    @NonNull
    public NotifyStateBase getLogicStateFromName(@NonNull NotifyLogicStateEnum state, @NonNull NotifyLogicData data) {
        switch (state) {
            case LANDED:
                // The executor and the request factory are resolved right away. Bus, events,
                // settings and network are passed on as lazies for the state to resolve when it
                // needs them. Each call makes a new state object.
                return new NotifyLandingState(data, bus, events, executor.get(), requestFactory.get(), context,
                        settings, network);
            case COMPLETED:
                // The completed state takes no events, executor or request factory.
                return new NotifyCompletedState(data, bus, settings, network);
            default:
                throw new IllegalArgumentException("Unknown state " + state);
        }
    }
}
