package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lanrabex.api.NotifyApiRequest;
import lanrabex.json.JsonParser;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.requests.RequestBase;

/**
 * Uploads collected events. The events keep their temp ids, so after a successful upload they
 * can be removed from the temporary table, also when the request was kept and sent again.
 */
public final class EventsApiRequest extends NotifyApiRequest {

    @NonNull
    public final LinkedList<Event> events;

    public EventsApiRequest(@Nullable String instanceId, @Nullable String userId, @NonNull LinkedList<Event> events) {
        super(instanceId, userId);
        this.events = events;
    }

    @NonNull
    @Override
    public String getPath() {
        return "events";
    }

    /**
     * Sends what the server needs of each event; storage details such as temp ids stay here.
     */
    @Nullable
    @Override
    public String getBody() {
        final List<Map<String, Object>> items = new ArrayList<>(events.size());
        for (Event event : events) {
            final Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", event.category);
            item.put("value", event.value);
            if (event.properties != null) {
                final Map<String, String> properties = new LinkedHashMap<>();
                for (Event.Property property : event.properties) {
                    properties.put(property.key, property.value);
                }
                item.put("properties", properties);
            }
            item.put("min", event.minValue);
            item.put("max", event.maxValue);
            item.put("sum", event.sumValue);
            item.put("count", event.count);
            item.put("timestamp", event.timestamp);
            item.put("session", event.streamId);
            item.put("target", event.key);
            items.add(item);
        }
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("instanceId", instanceId);
        body.put("userId", userId);
        body.put("events", items);
        return JsonParser.toJson(body);
    }

    /**
     * A newer upload reads the temporary events again, so it carries those of an unsent one.
     */
    @Override
    public boolean replaces(@NonNull RequestBase<?> other) {
        return other instanceof EventsApiRequest;
    }
}
