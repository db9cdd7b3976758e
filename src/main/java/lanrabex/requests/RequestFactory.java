/*
 * Builds the three outgoing request kinds (event upload, push status and callback) from the lazily
 * resolved instance id, user id and collected events. It also turns requests into ActionDescriptor
 * records, made of a fully qualified class name and JSON data, and rebuilds requests from them.
 * Both directions consult REQUEST_TYPES, so a class missing from that list is neither turned into
 * a descriptor nor rebuilt. Callback URLs are checked both when created and when restored.
 */
package lanrabex.requests;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import lanrabex.api.NotifyApiRequest;
import lanrabex.component.EventsCollector;
import lanrabex.instance.InstanceIdProvider;
import lanrabex.json.JsonParser;
import lanrabex.request.RequestConverter;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.CallbackRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.PushStatusRequest;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Builds the library's requests, and turns them into descriptors to keep and back.
 */
public final class RequestFactory implements RequestConverter {

    /**
     * Most events one upload carries.
     */
    public static final int EVENTS_LIMIT = 500;

    /**
     * The request classes a descriptor may name.
     */
    public static final Class<?>[] REQUEST_TYPES = {
            EventsApiRequest.class, PushStatusRequest.class, CallbackRequest.class};

    public final Lazy<EventsCollector> eventsCollector;
    public final Lazy<NotifyApiSettings> settings;
    public final Lazy<InstanceIdProvider> instanceIdProvider;

    public RequestFactory(@NonNull Lazy<EventsCollector> eventsCollector,
                          @NonNull Lazy<NotifyApiSettings> settings,
                          @NonNull Lazy<InstanceIdProvider> instanceIdProvider) {
        this.eventsCollector = eventsCollector;
        this.settings = settings;
        this.instanceIdProvider = instanceIdProvider;
    }

    /**
     * Blocks while the oldest temporary events are read.
     */
    @NonNull
    public EventsApiRequest eventsApiRequest() {
        // Asks the collector for up to EVENTS_LIMIT events with no border events, and copies them
        // into a new LinkedList that the request holds.
        return new EventsApiRequest(instanceIdProvider.get().getId(), getUserId(),
                new LinkedList<>(eventsCollector.get().queryTemporaryEventsSync(EVENTS_LIMIT, null)));
    }

    @NonNull
    public NotifyApiRequest createPushStatusRequest(@Nullable String meta, @NonNull String status, long serverTimestamp) {
        return new PushStatusRequest(instanceIdProvider.get().getId(), getUserId(), meta, status, serverTimestamp);
    }

    /**
     * A URL that cannot be parsed is refused here, before anything is sent.
     */
    @NonNull
    public RequestBase<?> createCallbackRequest(@NonNull String url) throws MalformedURLException {
        // The URL is built only to be discarded, as a syntax check. A string such as "not a url",
        // which has no protocol, throws MalformedURLException here, so the caller gets no request.
        new URL(url);
        return new CallbackRequest(url);
    }

    @Nullable
    public String getUserId() {
        // The settings keep the user id as a pair with a Long; only the id string is used, and a
        // missing pair gives a null user id.
        final Pair<String, Long> userId = settings.get().getUserId();
        return userId == null ? null : userId.first;
    }

    /**
     * Null for a descriptor of an unknown request class.
     */
    @Nullable
    @Override
    public RequestBase<?> createRequest(@NonNull ActionDescriptor descriptor)
            throws MalformedURLException, JsonParseException {
        // The stored class name is matched against REQUEST_TYPES, so JSON can be parsed only into
        // one of the three listed classes. Any other name falls through to null.
        for (Class<?> type : REQUEST_TYPES) {
            if (type.getName().equals(descriptor.type)) {
                final RequestBase<?> request = (RequestBase<?>) JsonParser.parse(descriptor.data, type);
                if (request instanceof CallbackRequest) {
                    // A restored callback URL is checked the same way as in createCallbackRequest,
                    // so a bad stored URL surfaces as MalformedURLException instead of being
                    // returned.
                    new URL(((CallbackRequest) request).url);
                }
                return request;
            }
        }
        return null;
    }

    /**
     * Null for a request class this factory does not build.
     */
    @Nullable
    @Override
    public ActionDescriptor createDescriptor(@NonNull RequestBase<?> request) throws JsonParseException {
        for (Class<?> type : REQUEST_TYPES) {
            // The comparison is by exact class: a subclass of a listed type does not match and
            // yields null. This keeps every stored name one that createRequest can resolve.
            if (type == request.getClass()) {
                return new ActionDescriptor(request.getId(), type.getName(), JsonParser.toJson(request));
            }
        }
        return null;
    }
}
