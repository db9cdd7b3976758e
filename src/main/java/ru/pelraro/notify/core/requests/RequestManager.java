package ru.pelraro.notify.core.requests;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.MessageHandler;
import lanrabex.json.JsonParser;
import lanrabex.logging.ErrorReporter;
import lanrabex.request.RequestConverter;
import lanrabex.request.RequestExecutor;
import lanrabex.system.DeviceLock;
import lanrabex.system.ValueStorage;
import lanrabex.utils.Logger;
import lanrabex.wiring.NotifyCore;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Sends requests on the core's background pool and posts each answer as SERVER_ACTION_RESULT.
 * A request is kept, as an ActionDescriptor in the storage, until it is answered; one that finds
 * no network or no server waits and is sent again at initialize, on NETWORK_STATE_CHANGED and
 * when the config is reloaded.
 */
public final class RequestManager implements RequestExecutor, MessageHandler {

    public static final String STORAGE_KEY = "pending_requests";

    /**
     * How long a send may keep the device awake: connecting and reading, with a margin.
     */
    public static final long SEND_LOCK_TIMEOUT_MS = 2L * NetworkManager.TIMEOUT_MS + 5000L;

    public final NotifyCore core;
    public final NetworkManager network;
    public final ValueStorage storage;
    public final EventBus bus;
    public final DeviceLock lock;
    public final Lazy<RequestConverter> converter;

    /**
     * Unfinished requests by id, oldest first.
     */
    public final Map<String, RequestBase<?>> pending = new LinkedHashMap<>();

    /**
     * What the storage holds: the descriptors of the unfinished requests, including stored ones
     * not turned back into requests before initialize.
     */
    public final Map<String, ActionDescriptor> descriptors = new LinkedHashMap<>();

    /**
     * Ids of the requests being sent now.
     */
    public final Set<String> inFlight = new HashSet<>();

    /**
     * Ids of the requests asked to be sent again while they were being sent, e.g. when the
     * network came back before a send that found none had ended.
     */
    public final Set<String> resendAfter = new HashSet<>();

    /**
     * The server URL copied from the config; null while none is configured.
     */
    @Nullable
    public volatile String serverUrl;

    public RequestManager(@NonNull NotifyCore core,
                          @NonNull NetworkManager network,
                          @NonNull ValueStorage storage,
                          @NonNull EventBus bus,
                          @NonNull DeviceLock lock,
                          @NonNull Lazy<RequestConverter> converter) {
        this.core = core;
        this.network = network;
        this.storage = storage;
        this.bus = bus;
        this.lock = lock;
        this.converter = converter;
        this.serverUrl = NotifyFacade.getState().config.serverUrl;
        final String stored = storage.getValue(STORAGE_KEY);
        if (stored != null) {
            try {
                for (ActionDescriptor descriptor : JsonParser.parse(stored, ActionDescriptor[].class)) {
                    descriptors.put(descriptor.id, descriptor);
                }
            } catch (JsonParseException e) {
                ErrorReporter.report("RequestManager", "Failed to read stored requests", e);
            }
        }
    }

    /**
     * Turns the stored descriptors back into requests and sends every unfinished one.
     */
    @Override
    public void initialize() {
        bus.register(Collections.singletonList(BusMessageType.NETWORK_STATE_CHANGED), this);
        synchronized (this) {
            // Rebuilt in the descriptors' order, so stored requests stay older than new ones.
            final Map<String, RequestBase<?>> requests = new LinkedHashMap<>();
            for (ActionDescriptor descriptor : new ArrayList<>(descriptors.values())) {
                RequestBase<?> request = pending.get(descriptor.id);
                try {
                    if (request == null) {
                        request = converter.get().createRequest(descriptor);
                    }
                } catch (MalformedURLException | JsonParseException e) {
                    ErrorReporter.report("RequestManager", e, "Failed to restore request %s", descriptor.id);
                }
                if (request != null) {
                    requests.put(descriptor.id, request);
                } else {
                    descriptors.remove(descriptor.id);
                }
            }
            requests.putAll(pending);
            pending.clear();
            pending.putAll(requests);
            dropReplaced();
            save();
        }
        Logger.info("RequestManager", "Unfinished requests on start: %d", pending.size());
        sendAll();
    }

    /**
     * The server URL is read again and the waiting requests are sent with it.
     */
    public void reloadConfig() {
        serverUrl = NotifyFacade.getState().config.serverUrl;
        sendAll();
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (MessageBusUtils.extractType(message, "RequestManager") == BusMessageType.NETWORK_STATE_CHANGED) {
            sendAll();
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public String execute(@NonNull RequestBase request) throws JsonParseException {
        return execute(request, 0);
    }

    /**
     * The server takes no authorization, so authFlags change nothing.
     */
    @NonNull
    @Override
    public String execute(@NonNull RequestBase request, int authFlags) throws JsonParseException {
        final ActionDescriptor descriptor = converter.get().createDescriptor(request);
        synchronized (this) {
            pending.put(request.getId(), request);
            if (descriptor != null) {
                descriptors.put(descriptor.id, descriptor);
            }
            dropReplaced();
            save();
        }
        core.getBackgroundWorker().execute(() -> send(request));
        return request.getId();
    }

    /**
     * An answer that comes after the removal is not posted.
     */
    @Override
    public void remove(@NonNull String requestId) {
        finish(requestId);
    }

    public void sendAll() {
        final ArrayList<RequestBase<?>> requests;
        synchronized (this) {
            requests = new ArrayList<>(pending.values());
        }
        for (RequestBase<?> request : requests) {
            core.getBackgroundWorker().execute(() -> send(request));
        }
    }

    /**
     * Sends one unfinished request; one being sent already is sent again afterwards if it is
     * still unfinished then. Without network or server (IOException) it stays kept; an answer
     * finishes it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void send(@NonNull RequestBase<?> request) {
        final String id = request.getId();
        synchronized (this) {
            if (!pending.containsKey(id)) {
                return;
            }
            if (!inFlight.add(id)) {
                resendAfter.add(id);
                return;
            }
        }
        lock.acquireLock(request, true, SEND_LOCK_TIMEOUT_MS);
        try {
            final String url = request.getUrl(serverUrl);
            if (url == null) {
                Logger.warn("RequestManager", "No server URL configured, %s waits", request);
                return;
            }
            final NetworkManager.HttpResult result = network.send(url, request.getBody());
            final ResponseBase response = request.createResponse(result.code, result.body);
            response.request = request;
            if (finish(id)) {
                bus.post(MessageBusUtils.createMessage(BusMessageType.SERVER_ACTION_RESULT, response));
            }
        } catch (MalformedURLException | JsonParseException e) {
            ErrorReporter.report("RequestManager", e, "Request %s failed", request);
            finish(id);
        } catch (IOException e) {
            Logger.info("RequestManager", "%s waits to be sent again (%s)", request, e);
        } finally {
            final boolean again;
            synchronized (this) {
                inFlight.remove(id);
                again = resendAfter.remove(id) && pending.containsKey(id);
                if (dropReplaced()) {
                    save();
                }
            }
            lock.releaseLock(request);
            if (again) {
                core.getBackgroundWorker().execute(() -> send(request));
            }
        }
    }

    /**
     * Drops each unfinished request, not being sent, that a later one replaces; true if any.
     */
    public synchronized boolean dropReplaced() {
        boolean dropped = false;
        final ArrayList<RequestBase<?>> requests = new ArrayList<>(pending.values());
        for (int older = 0; older < requests.size(); older++) {
            final RequestBase<?> request = requests.get(older);
            for (int newer = older + 1; newer < requests.size(); newer++) {
                if (!inFlight.contains(request.getId()) && requests.get(newer).replaces(request)) {
                    Logger.debug("RequestManager", "%s replaces %s", requests.get(newer), request);
                    pending.remove(request.getId());
                    descriptors.remove(request.getId());
                    dropped = true;
                    break;
                }
            }
        }
        return dropped;
    }

    /**
     * Drops a request and its descriptor; false if it was not unfinished.
     */
    public synchronized boolean finish(@NonNull String requestId) {
        descriptors.remove(requestId);
        final boolean removed = pending.remove(requestId) != null;
        save();
        return removed;
    }

    public synchronized void save() {
        if (descriptors.isEmpty()) {
            storage.removeValue(STORAGE_KEY);
        } else {
            storage.putValue(STORAGE_KEY, JsonParser.toJson(descriptors.values().toArray(new ActionDescriptor[0])));
        }
        storage.commit();
    }
}
