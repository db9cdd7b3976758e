package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL of the events database: tmp_events holds collected events until they are uploaded,
 * perm_events keeps uploaded events (the newest 1000) and the last value of each property.
 * Row ids of tmp_events are the events' temp ids; they are never reused.
 */
public final class EventQueries {

    public static final String TABLE_TEMP = "tmp_events";
    public static final String TABLE_PERM = "perm_events";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_STREAM_ID = "stream_id";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_MIN_VALUE = "min_value";
    public static final String COLUMN_MAX_VALUE = "max_value";
    public static final String COLUMN_SUM_VALUE = "sum_value";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_KEY = "event_key";
    public static final String COLUMN_INTERVAL_END = "interval_end";

    public static final String EVENT_COLUMNS_DEFINITION = "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "stream_id TEXT NOT NULL, category TEXT NOT NULL, value TEXT, min_value INTEGER, "
            + "max_value INTEGER, sum_value INTEGER, timestamp INTEGER NOT NULL, count INTEGER NOT NULL, "
            + "flags INTEGER NOT NULL, event_key TEXT";

    public static final String CREATE_TEMP_TABLE = "CREATE TABLE tmp_events ("
            + EVENT_COLUMNS_DEFINITION + ", interval_end INTEGER NOT NULL DEFAULT 0)";
    public static final String CREATE_PERM_TABLE = "CREATE TABLE perm_events ("
            + EVENT_COLUMNS_DEFINITION + ")";

    /**
     * Bound columns, in this order: stream id, category, value, min, max, sum, timestamp, count,
     * flags, key.
     */
    public static final String EVENT_COLUMNS = "(stream_id, category, value, min_value, max_value, "
            + "sum_value, timestamp, count, flags, event_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String INSERT_TEMP_EVENT = "INSERT INTO tmp_events " + EVENT_COLUMNS;
    public static final String INSERT_PERM_EVENT = "INSERT INTO perm_events " + EVENT_COLUMNS;
    public static final String DELETE_TEMP_EVENT = "DELETE FROM tmp_events WHERE id = ?";
    public static final String DELETE_TEMP_EVENT_RANGE = "DELETE FROM tmp_events WHERE id BETWEEN ? AND ?";
    /**
     * Adds an uploaded occurrence to a stored row: binds count, timestamp, id.
     */
    public static final String UPDATE_PERM_EVENT =
            "UPDATE perm_events SET count = count + ?, timestamp = MAX(timestamp, ?) WHERE id = ?";
    /**
     * Adds an uploaded numeric event to a stored row: binds count, min, max, sum, timestamp, id.
     */
    public static final String UPDATE_PERM_EVENT_LONG = "UPDATE perm_events SET count = count + ?, "
            + "min_value = MIN(min_value, ?), max_value = MAX(max_value, ?), sum_value = sum_value + ?, "
            + "timestamp = MAX(timestamp, ?) WHERE id = ?";
    public static final String SELECT_TEMP_EVENT_COUNT = "SELECT COUNT(*) FROM tmp_events";
    public static final String SELECT_PERM_EVENT_COUNT = "SELECT COUNT(*) FROM perm_events";
    public static final String SELECT_MAX_ID = "SELECT IFNULL(MAX(id), 0) FROM tmp_events";
    public static final String MARK_INTERVAL_END = "UPDATE tmp_events SET interval_end = 1 WHERE id = ?";
    /**
     * Deletes the N oldest rows, N bound.
     */
    public static final String DELETE_PERM_EVENT = "DELETE FROM perm_events WHERE id IN "
            + "(SELECT id FROM perm_events ORDER BY timestamp, id LIMIT ?)";
    /**
     * Sets a property's value in place: binds value, timestamp, category. The value is stored
     * bare, so flag 8 is cleared.
     */
    public static final String UPDATE_PERM_PROPERTY = "UPDATE perm_events SET value = ?, timestamp = ?, "
            + "flags = flags & ~8 WHERE category = ? AND (flags & 2) != 0";
    public static final String DELETE_PERM_PROPERTY =
            "DELETE FROM perm_events WHERE category = ? AND (flags & 2) != 0";
    public static final String DELETE_ALL_PERM_EVENTS = "DELETE FROM perm_events";

    public enum StatementType {
        INSERT_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_RANGE_STATEMENT,
        INSERT_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_LONG_STATEMENT,
        SELECT_TEMP_EVENT_COUNT_STATEMENT,
        SELECT_PERM_EVENT_COUNT_STATEMENT,
        SELECT_MAX_ID_STATEMENT,
        MARK_INTERVAL_END_STATEMENT,
        DELETE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_PROPERTY_STATEMENT,
        DELETE_PERM_PROPERTY_STATEMENT
    }

    /**
     * Perm rows whose category lies between fromCategory and toCategory (inclusive; a null bound
     * is open), oldest first. Its arguments come from selectPermEventsArgs.
     */
    @NonNull
    public static String selectPermEventsQuery(@Nullable String toCategory, @Nullable String fromCategory) {
        final StringBuilder sql = new StringBuilder("SELECT * FROM perm_events");
        if (toCategory != null) {
            sql.append(" WHERE category <= ?");
        }
        if (fromCategory != null) {
            sql.append(toCategory != null ? " AND" : " WHERE").append(" category >= ?");
        }
        return sql.append(" ORDER BY timestamp, id").toString();
    }

    @Nullable
    public static String[] selectPermEventsArgs(@Nullable String toCategory, @Nullable String fromCategory) {
        final List<String> args = new ArrayList<>(2);
        if (toCategory != null) {
            args.add(toCategory);
        }
        if (fromCategory != null) {
            args.add(fromCategory);
        }
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    private EventQueries() {
    }
}
