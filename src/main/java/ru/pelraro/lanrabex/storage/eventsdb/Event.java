package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lanrabex.util.Serializer;

/**
 * A collected event (or property), pooled: take one with obtain/create, give it back with recycle.
 * Equal events (same category, value, properties, flags, stream id and key) are merged into one
 * that counts them; a numeric event keeps its numbers as min, max and sum, its value is null.
 * Flags: 1 internal (never kept in the perm table), 2 property, 4 high tier, 8 (storage only)
 * value stored together with its properties.
 */
public final class Event {

    public static final int FLAG_INTERNAL = 1;
    public static final int FLAG_PROPERTY = 2;
    public static final int FLAG_WITH_PROPERTIES = 8;

    public static final int MAX_POOL_SIZE = 200;
    private static final ArrayDeque<Event> pool = new ArrayDeque<>();

    public String category;
    @Nullable
    public String value;
    @Nullable
    public Set<Property> properties;
    @Nullable
    public Long minValue;
    @Nullable
    public Long maxValue;
    @Nullable
    public Long sumValue;
    public long timestamp;
    public int count;
    public int flags;
    public String streamId;
    @Nullable
    public String key;
    /**
     * Ids of the tmp_events rows this event stands for; null for events not read from there.
     */
    @Nullable
    public LinkedList<Long> tempIds;
    @Nullable
    public Boolean intervalEnd;
    @Nullable
    public String groupKey;
    private boolean pooled;

    @NonNull
    public static Event obtain() {
        Event event;
        synchronized (pool) {
            event = pool.poll();
        }
        if (event == null) {
            return new Event();
        }
        event.pooled = false;
        return event;
    }

    /**
     * Builds a single occurrence: the value is kept as its text, numbers included.
     */
    @NonNull
    public static Event create(@NonNull String category, @Nullable Object value,
                               @Nullable Map<String, String> properties, @NonNull String streamId,
                               @Nullable String key, int flags, long timestamp) {
        Set<Property> propertySet = null;
        if (properties != null && !properties.isEmpty()) {
            propertySet = new HashSet<>(properties.size());
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                propertySet.add(new Property(entry.getKey(), entry.getValue()));
            }
        }
        final Event event = obtain();
        event.init(category, value == null ? null : value.toString(), propertySet, null, null, null,
                flags, timestamp, 1, streamId, key, null, Boolean.FALSE);
        return event;
    }

    /**
     * Returns events to the pool: the single event, the collection, or both (either may be null).
     * A recycled event must not be used any more.
     */
    public static void recycle(@Nullable Event event, @Nullable Collection<Event> events) {
        if (event != null) {
            event.release();
        }
        if (events != null) {
            for (Event item : events) {
                item.release();
            }
        }
    }

    public static boolean isProperty(int flags) {
        return (flags & FLAG_PROPERTY) != 0;
    }

    /**
     * Internal events and properties are written by the library itself, not by a burst of app
     * calls, so the rate limiter lets them through.
     */
    public static boolean isRateLimitExempt(int flags) {
        return (flags & (FLAG_INTERNAL | FLAG_PROPERTY)) != 0;
    }

    /**
     * Reads a row of {@code SELECT rowid, * FROM tmp_events}.
     */
    @NonNull
    public static Event fromTempCursor(@NonNull Cursor cursor) {
        final Event event = fromCursor(cursor);
        event.tempIds = new LinkedList<>();
        event.tempIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(EventQueries.COLUMN_ID)));
        event.intervalEnd = cursor.getInt(cursor.getColumnIndexOrThrow(EventQueries.COLUMN_INTERVAL_END)) != 0;
        return event;
    }

    /**
     * Reads a row of perm_events.
     */
    @NonNull
    public static Event fromPermCursor(@NonNull Cursor cursor) {
        return fromCursor(cursor);
    }

    @NonNull
    private static Event fromCursor(@NonNull Cursor cursor) {
        final int flags = cursor.getInt(cursor.getColumnIndexOrThrow(EventQueries.COLUMN_FLAGS));
        String value = getString(cursor, EventQueries.COLUMN_VALUE);
        Set<Property> properties = null;
        if ((flags & FLAG_WITH_PROPERTIES) != 0 && value != null) {
            final StorageValue stored = Serializer.deserialize(value, StorageValue.class);
            value = stored.value;
            properties = stored.properties;
        }
        final Event event = obtain();
        event.init(getString(cursor, EventQueries.COLUMN_CATEGORY), value, properties,
                getLong(cursor, EventQueries.COLUMN_MIN_VALUE),
                getLong(cursor, EventQueries.COLUMN_MAX_VALUE),
                getLong(cursor, EventQueries.COLUMN_SUM_VALUE),
                flags & ~FLAG_WITH_PROPERTIES,
                cursor.getLong(cursor.getColumnIndexOrThrow(EventQueries.COLUMN_TIMESTAMP)),
                cursor.getInt(cursor.getColumnIndexOrThrow(EventQueries.COLUMN_COUNT)),
                getString(cursor, EventQueries.COLUMN_STREAM_ID),
                getString(cursor, EventQueries.COLUMN_KEY), null, null);
        return event;
    }

    @Nullable
    private static String getString(@NonNull Cursor cursor, @NonNull String column) {
        final int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Nullable
    private static Long getLong(@NonNull Cursor cursor, @NonNull String column) {
        final int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public void init(@NonNull String category, @Nullable String value, @Nullable Set<Property> properties,
                     @Nullable Long minValue, @Nullable Long maxValue, @Nullable Long sumValue,
                     int flags, long timestamp, int count, @NonNull String streamId, @Nullable String key,
                     @Nullable LinkedList<Long> tempIds, @Nullable Boolean intervalEnd) {
        this.category = category;
        this.value = value;
        this.properties = properties == null || properties.isEmpty() ? null : properties;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.sumValue = sumValue;
        this.flags = flags;
        this.timestamp = timestamp;
        this.count = count;
        this.streamId = streamId;
        this.key = key;
        this.tempIds = tempIds;
        this.intervalEnd = intervalEnd;
        this.groupKey = null;
    }

    /**
     * Adds an equal event into this one: counts and sums add, min and max combine, the earlier
     * timestamp is kept, temp ids join and an interval end on either side stays.
     */
    public void merge(@NonNull Event other) {
        count += other.count;
        minValue = combine(minValue, other.minValue, Math.min(nz(minValue), nz(other.minValue)));
        maxValue = combine(maxValue, other.maxValue, Math.max(nz(maxValue), nz(other.maxValue)));
        sumValue = combine(sumValue, other.sumValue, nz(sumValue) + nz(other.sumValue));
        timestamp = Math.min(timestamp, other.timestamp);
        if (other.tempIds != null && !other.tempIds.isEmpty()) {
            if (tempIds == null) {
                tempIds = new LinkedList<>();
            }
            tempIds.addAll(other.tempIds);
        }
        if (Boolean.TRUE.equals(other.intervalEnd)) {
            intervalEnd = Boolean.TRUE;
        }
    }

    private static long nz(@Nullable Long value) {
        return value == null ? 0L : value;
    }

    @Nullable
    private static Long combine(@Nullable Long mine, @Nullable Long theirs, long both) {
        return mine == null ? theirs : theirs == null ? mine : Long.valueOf(both);
    }

    private void release() {
        synchronized (pool) {
            if (pooled) {
                return;
            }
            init(null, null, null, null, null, null, 0, 0L, 0, null, null, null, null);
            pooled = true;
            if (pool.size() < MAX_POOL_SIZE) {
                pool.push(this);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Event)) {
            return false;
        }
        final Event other = (Event) o;
        return flags == other.flags
                && Objects.equals(category, other.category)
                && Objects.equals(value, other.value)
                && Objects.equals(properties, other.properties)
                && Objects.equals(streamId, other.streamId)
                && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, value, properties, flags, streamId, key);
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{category=" + category + ", value=" + value + ", properties=" + properties
                + ", min=" + minValue + ", max=" + maxValue + ", sum=" + sumValue
                + ", timestamp=" + timestamp + ", count=" + count + ", flags=" + flags
                + ", streamId=" + streamId + ", key=" + key + ", tempIds=" + tempIds
                + ", intervalEnd=" + intervalEnd + '}';
    }

    /**
     * One named property of an event.
     */
    public static final class Property {
        @NonNull
        public final String key;
        @Nullable
        public final String value;

        public Property(@NonNull String key, @Nullable String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Property && Objects.equals(key, ((Property) o).key)
                    && Objects.equals(value, ((Property) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, value);
        }

        @NonNull
        @Override
        public String toString() {
            return key + '=' + value;
        }
    }

    /**
     * What the value column holds, serialized, for an event with properties (flag 8).
     */
    public static final class StorageValue {
        @Nullable
        public final String value;
        @Nullable
        public final Set<Property> properties;

        public StorageValue(@Nullable String value, @Nullable Set<Property> properties) {
            this.value = value;
            this.properties = properties;
        }
    }
}
