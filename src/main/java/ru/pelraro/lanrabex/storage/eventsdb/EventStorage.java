/*
 * Buffers collected events and stores them in SQLite, handing them back in batches on request.
 * Callers on any thread put events into pendingEvents and schedule a debounced collect message.
 * handleMessage reposts any message that arrives off the worker thread to the worker's handler, so
 * the database cases run there one after another. Collected events are merged by equality and
 * written to the temp table in one transaction. While the database fails, or while fallbackBuffer
 * still holds events, they go into that in-memory map instead. Queries return the oldest temp rows
 * followed by buffered events; removal deletes temp rows by id or by contiguous range and copies
 * non-internal events to the perm table, which is trimmed toward 1000 rows.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageBusUtils;
import lanrabex.bus.MessageHandler;
import lanrabex.utils.Logger;
import lanrabex.storage.EventsStorage;
import lanrabex.storage.FallbackEventBuffer;
import lanrabex.util.Serializer;
import lanrabex.wiring.BackgroundWorker;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * A facility to operate collected events. It allows to collect and store some amount
 * of events locally, querying the events or removing the events from storage.
 */
public final class EventStorage implements MessageHandler, EventsStorage {

	/**
	 * Every message handled on the worker pushes the EVENT_STORAGE_CONNECTION_TIMEOUT message back
	 * by this delay. The helper is therefore closed after 5 minutes (300000 ms) in which no
	 * message was handled.
	 */
	public static final long idleTimeout = TimeUnit.MINUTES.toMillis(5);

	/**
	 * A new event model will be constructed according to passed parameters.
	 *
	 * @param category event's category
	 * @param value  event's value
	 * @param properties a map of event's properties (optional)
	 * @param streamId event's stream id
	 * @param key event's key (optional)
	 * @param priority event's priority
	 * @param timestamp event's timestamp
	 * @return event's instance
	 */
	@NonNull
	public static Event createEvent(@NonNull String category,
									 @Nullable Object value,
									 @Nullable Map<String, String> properties,
									 @NonNull String streamId,
									 @Nullable String key,
									 int priority,
									 long timestamp) {
		// Null values, and events whose priority marks them as properties, skip all conversion and
		// go to Event.create unchanged.
		if (value == null || Event.isProperty(priority)) {
			return Event.create(category, value, properties, streamId, key,
					priority, timestamp);
		} else {
			final Long longValue;
			// String values need no conversion and are passed through as they are.
			if (value instanceof String) {
				return Event.create(category, value, properties, streamId, key,
						priority, timestamp);
			}
			// Long and Integer are both widened to a long, so an Integer 7 and a Long 7 produce
			// the same event.
			if (value instanceof Long) {
				longValue = (Long) value;
			} else if (value instanceof Integer) {
				longValue = ((Integer) value).longValue();
			} else {
				longValue = null;
			}
			if (longValue != null) {
				if (Event.isProperty(priority)) {
					return Event.create(category, longValue, properties, streamId, key,
							priority, timestamp);
				}
				// Numeric events are filled in directly. The same long is passed three times to
				// init, and the properties map is converted to a set first.
				final Event event = Event.obtain();
				HashSet<Event.Property> propertySet = null;
				// A null or empty map leaves propertySet null rather than creating an empty set.
				if (properties != null && !properties.isEmpty()) {
					propertySet = new HashSet<>(properties.size());
					for (Map.Entry<String, String> entry : properties.entrySet()) {
						propertySet.add(new Event.Property(entry.getKey(), entry.getValue()));
					}
				}
				event.init(category, null, propertySet, longValue, longValue, longValue,
						priority, timestamp, 1, streamId, key, null, Boolean.FALSE);
				return event;
			}
			// Arrays of int, long or String become their Arrays.toString text, so new int[]{1, 2}
			// is stored as "[1, 2]". Arrays of any other type, and non-array objects, reach
			// Event.create unchanged.
			final Class valueClass = value.getClass();
			if (valueClass.isArray()) {
				final Class componentType = valueClass.getComponentType();
				if (componentType == int.class) {
					value = Arrays.toString((int[]) value);
				} else if (componentType == long.class) {
					value = Arrays.toString((long[]) value);
				} else if (componentType == String.class) {
					value = Arrays.toString((String[]) value);
				}
			}
			return Event.create(category, value, properties, streamId, key,
					priority, timestamp);
		}
	}

	@NonNull
	public final Context context;
	@NonNull
	public final NotifyModule.CoreState debugConfig;
	@NonNull
	public final EventBus messageBus;
	@NonNull
	public final SQLiteOpenHelper dbHelper;
	@NonNull
	public final Lazy<NotifyApiSettings> apiSettings;
	@NonNull
	public final BackgroundWorker worker;

	/**
	 * Written from any thread by collectEvent and collectEventBatch, and drained by
	 * collectPendingEvents. It is a concurrent queue because the threads that add events are not
	 * the worker thread that drains them.
	 */
	@NonNull
	public final ConcurrentLinkedQueue<Event> pendingEvents;
	/**
	 * Holds one slot per StatementType ordinal, filled lazily by getStatement. Every path that
	 * closes dbHelper nulls all slots first, so statements are compiled again after the helper
	 * reopens.
	 */
	@NonNull
	public final SQLiteStatement[] statementCache;
	/**
	 * Holds events that could not be written to the temp table. While it is non-empty,
	 * collectPendingEvents adds new events here too instead of writing them to the database.
	 */
	@NonNull
	public final FallbackEventBuffer fallbackBuffer;
	/**
	 * Set only after a perm table size check completes without an exception. Until then, the check
	 * is retried after every removal that reaches it.
	 */
	public boolean permTableChecked;

	/**
	 * Stores the dependencies and creates the worker with this object as its message handler. The
	 * uncaught-exception handler is wrapped in EmergencyCloseHandler, so a crash on the worker
	 * closes the database before the original handler runs.
	 */
	@Inject
	public EventStorage(@NonNull Context context,
				@NonNull SQLiteOpenHelper dbHelper,
				@NonNull Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
				@NonNull NotifyModule.CoreState debugConfig,
				@NonNull EventBus messageBus,
				@NonNull Lazy<NotifyApiSettings> apiSettings) {
		this.pendingEvents = new ConcurrentLinkedQueue<>();
		this.permTableChecked = false;
		this.context = context;
		this.statementCache = new SQLiteStatement[EventQueries.StatementType.values().length];
		this.debugConfig = debugConfig;
		this.messageBus = messageBus;
		this.apiSettings = apiSettings;
		this.fallbackBuffer = new FallbackEventBuffer();
		this.dbHelper = dbHelper;
		this.worker = new BackgroundWorker("lanrabex_event_storage_worker", this,
				new EmergencyCloseHandler(uncaughtExceptionHandler));
	}

	public void collectPendingEvents() {
		Event event;
		HashMap<Event, Event> eventsMap = null;
		// Events that are equal to one already in the map are merged into that entry, and the
		// duplicate is recycled. For example, three equal events polled in a row leave one entry.
		while ((event = pendingEvents.poll()) != null) {
			if (eventsMap == null) {
				eventsMap = new HashMap<>();
			}
			Event mapEvent = eventsMap.get(event);
			if (mapEvent != null) {
				mapEvent.merge(event);
				Event.recycle(event, null);
			} else {
				eventsMap.put(event, event);
			}
		}
		// When nothing was queued, the method returns before any database access and posts no bus
		// message.
		if (eventsMap == null) {
			return;
		}
		Logger.verbose("EventStorage", "collect events (count = %d)", eventsMap.size());
		int collectedCount = 0;
		// Once anything is buffered in memory, the whole batch joins the buffer and the database
		// is not touched.
		if (!fallbackBuffer.events.isEmpty()) {
			collectedCount = mergeIntoMemory(eventsMap);
		} else {
			long startTime = System.nanoTime();
			Exception error = null;
			SQLiteDatabase db = null;
			// All inserts share one transaction, so a failure on any event commits none of them.
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				for (Map.Entry<Event, Event> entry : eventsMap.entrySet()) {
					Event value = entry.getValue();
					// Adds each merged entry's count rather than 1, so the posted total counts
					// merged events.
					collectedCount += value.count;
					if (debugConfig.ready) {
						if (Event.isProperty(value.flags)) {
							Logger.verbose("EventStorage", "collect property: %s", value);
						} else {
							Logger.verbose("EventStorage", "collect event: %s", value);
						}
					}
					insertTempEvent(db, value);
				}
				db.setTransactionSuccessful();
				logQueryTime("insert temp events", startTime);
			} catch (SQLException e) {
				error = e;
			} catch (Throwable e) {
				error = new Exception(e);
			} finally {
				// endTransaction without a prior setTransactionSuccessful rolls back. A failure
				// while ending the transaction replaces any earlier error.
				try {
					if (db != null && db.inTransaction()) {
						db.endTransaction();
					}
				} catch (SQLException e) {
					error = e;
				}
			}
			if (error == null) {
				// Events are recycled only after the commit. On failure the same objects move into
				// the memory buffer, so they must stay intact.
				Event.recycle(null, eventsMap.values());
			} else {
				Logger.debug("EventStorage", "Failed to collect events", error);
				// A corrupt or unopenable file is deleted before the events are buffered, so later
				// calls start with a fresh database.
				if ((error instanceof SQLiteDatabaseCorruptException)
						|| (error instanceof SQLiteCantOpenDatabaseException)) {
					deleteDatabase();
				}
				collectedCount = mergeIntoMemory(eventsMap);
			}
			// db is still null here when getWritableDatabase threw, and traceStoredEvents then
			// does nothing.
			traceStoredEvents(db);
		}
		// The count is posted on both the database path and the memory path.
		messageBus.post(MessageBusUtils.createMessage(BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED, collectedCount));
	}

	public void insertTempEvent(@NonNull SQLiteDatabase db, @NonNull Event event) {
		SQLiteStatement statement = getStatement(db, EventQueries.StatementType.INSERT_TEMP_EVENT_STATEMENT);
		insertEvent(statement, event);
	}

	/**
	 * Binds parameters 1 to 10 of an insert statement. Both INSERT_TEMP_EVENT and
	 * INSERT_PERM_EVENT statements are filled through this method.
	 */
	private void insertEvent(@NonNull SQLiteStatement statement, @NonNull Event event) {
		String valueString;
		statement.bindString(1, event.streamId);
		statement.bindString(2, event.category);
		// With no properties, the raw value is stored. Otherwise the value and properties are
		// serialized together as one StorageValue string.
		if (event.properties == null || event.properties.isEmpty()) {
			valueString = event.value;
		} else {
			valueString = Serializer.serialize(new Event.StorageValue(event.value, event.properties));
		}
		if (valueString == null) {
			statement.bindNull(3);
		} else {
			statement.bindString(3, valueString);
		}
		// Null aggregates are bound as SQL NULL instead of being skipped, because all bindings
		// were cleared by getStatement.
		if (event.minValue == null) {
			statement.bindNull(4);
		} else {
			statement.bindLong(4, event.minValue);
		}
		if (event.maxValue == null) {
			statement.bindNull(5);
		} else {
			statement.bindLong(5, event.maxValue);
		}
		if (event.sumValue == null) {
			statement.bindNull(6);
		} else {
			statement.bindLong(6, event.sumValue);
		}
		statement.bindLong(7, event.timestamp);
		statement.bindLong(8, event.count);
		// flag 8 marks a value stored together with its properties
		statement.bindLong(9, (event.properties == null || event.properties.isEmpty() ? 0 : Event.FLAG_WITH_PROPERTIES) | event.flags);
		// A null key leaves parameter 10 unbound. Since getStatement cleared all bindings, the
		// statement sees NULL there.
		if (event.key != null) {
			statement.bindString(10, event.key);
		}
		statement.execute();
	}

	public void logQueryTime(String queryName, long startTime) {
		if (debugConfig.ready) {
			Logger.debug("EventStorage", "query [%s] time: %d", queryName,
					TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
		}
	}

	/**
	 * For each event, an update of an existing property row is tried first, and a new row is
	 * inserted only when the update reports false. The caller owns the transaction.
	 */
	public void insertPermEvents(@NonNull SQLiteDatabase db, @NonNull List<Event> events) {
		long startTime;
		try {
			int addedCount = 0;
			int updatedCount = 0;
			int skippedCount = 0;
			long queryTime = 0;
			for (Event event : events) {
				// The feature flag is read again for every event rather than once per call.
				if (apiSettings.get().isFeatureEnabled("notify_save_events")) {
					// Internal events are never saved to the perm table. With the
					// notify_save_events feature disabled, every event is counted as skipped.
					if ((event.flags & Event.FLAG_INTERNAL) == 0) {
						startTime = System.nanoTime();
						if (updatePermEvent(db, event)) {
							updatedCount++;
						} else {
							insertEvent(getStatement(db, EventQueries.StatementType.INSERT_PERM_EVENT_STATEMENT), event);
							addedCount++;
						}
						queryTime += System.nanoTime() - startTime;
						continue;
					}
				}
				skippedCount++;
			}
			logInsertStats(addedCount, updatedCount, skippedCount, queryTime);
		} catch (SQLiteFullException e) {
			Logger.error("EventStorage", "Failed to insert perm events");
			try (SQLiteStatement deleteStatement = db.compileStatement(EventQueries.DELETE_ALL_PERM_EVENTS)) {
				Logger.debug("EventStorage", "All %d perm events deleted", deleteStatement.executeUpdateDelete());
			} catch (SQLiteFullException deleteError) {
				Logger.debug("EventStorage", "Failed to delete perm events", deleteError);
			}
		}
	}

	/**
	 * Averages the time only over rows that were inserted or updated. For example, 3 inserts and 1
	 * update taking 8,000,000 ns give 2,000,000 ns, logged as 2 ms.
	 */
	public void logInsertStats(int insertCount, int updateCount, int ignoreCount, long queryTime) {
		if (debugConfig.ready) {
			long averageTime;
			int dmlCount = insertCount + updateCount;
			// Guards the division when every event was skipped.
			if (dmlCount == 0) {
				averageTime = 0;
			} else {
				averageTime = queryTime / dmlCount;
			}
			Logger.verbose("EventStorage", "inserted into perm db count: %d\nupdated in perm db count: %d\nskipped in perm db count: %d\naverage insert/update time: %d",
					insertCount, updateCount, ignoreCount, TimeUnit.NANOSECONDS.toMillis(averageTime));
		}
	}

	/**
	 * Gathers the tempIds of all events into the sorted set ids, which drops duplicates. It
	 * reports whether the ids have no gaps: {4, 5, 6} gives true and {4, 6} gives false. The
	 * caller reuses the filled set for the deletes.
	 */
	public boolean isContiguousRange(@NonNull List<Event> storageEvents, @NonNull TreeSet<Long> ids) {
		Long prev;
		long startTime = System.nanoTime();
		for (Event event : storageEvents) {
			if (event.tempIds != null) {
				ids.addAll(event.tempIds);
			} else {
				// Events held only in memory carry no tempIds, so callers must filter them out
				// before calling this method.
				throw new IllegalStateException("Temporary event must have an assigned tempId");
			}
		}
		// ids.first() needs at least one id; an empty set throws NoSuchElementException.
		prev = ids.first();
		boolean isContiguous = true;
		for (Long next : ids) {
			// The first iteration compares the first id with itself and is skipped, so prev moves
			// forward only on distinct ids.
			if (!prev.equals(next)) {
				if (prev.longValue() != next.longValue() - 1) {
					isContiguous = false;
					break;
				}
				prev = next;
			}
		}
		logQueryTime("check range", startTime);
		if (debugConfig.ready) {
			Logger.verbose("EventStorage", "event range (%d, %d) check result: %s", ids.first(), ids.last(), isContiguous);
		}
		return isContiguous;
	}

	/**
	 * Returns true when an existing perm row for the property's category was updated, and false so
	 * that the caller inserts a new row. Events that are not properties never update.
	 */
	public boolean updatePermEvent(@NonNull SQLiteDatabase db, @NonNull Event event) throws SQLException {
		if (!Event.isProperty(event.flags)) {
			return false;
		}
		try {
			int deletedCount;
			SQLiteStatement deleteOldPropertiesStatement;
			SQLiteStatement updatePermPropertyStatement = getStatement(db, EventQueries.StatementType.UPDATE_PERM_PROPERTY_STATEMENT);
			String value = event.value;
			if (value == null) {
				updatePermPropertyStatement.bindNull(1);
			} else {
				updatePermPropertyStatement.bindString(1, value);
			}
			updatePermPropertyStatement.bindLong(2, event.timestamp);
			updatePermPropertyStatement.bindString(3, event.category);
			// The update matches rows by category and sets the value and timestamp.
			int updatedCount = updatePermPropertyStatement.executeUpdateDelete();
			if (updatedCount == 0) {
				return false;
			}
			// A single updated row is the expected case. Several updated rows lead to a delete by
			// category, which must report the same count.
			if (updatedCount == 1) {
				return true;
			}
			deleteOldPropertiesStatement = getStatement(db, EventQueries.StatementType.DELETE_PERM_PROPERTY_STATEMENT);
			deleteOldPropertiesStatement.bindString(1, event.category);
			deletedCount = deleteOldPropertiesStatement.executeUpdateDelete();
			// A count mismatch throws, which aborts the caller's whole transaction, including the
			// temp deletions.
			if (deletedCount != updatedCount) {
				Logger.error("EventStorage", String.format(Locale.US, "Failed to delete property (deleted count: %d, updated count: %d)", deletedCount, updatedCount));
				throw new IllegalStateException("Failed to delete property");
			}
			return true;
		} catch (SQLiteConstraintException e) {
			return false;
		}
	}

	/**
	 * Runs only in debug mode with an open database. It logs how many temp rows and buffered
	 * events exist, how many distinct events they form by equality, and the timestamps of the
	 * first and last entries.
	 */
	public void traceStoredEvents(@Nullable SQLiteDatabase db) {
		if (debugConfig.ready && db != null) {
			final LinkedList<Event> orderedEvents;
			Cursor cursor = null;
			// Integer.MAX_VALUE makes the LIMIT clause read every row.
			final int limit = Integer.MAX_VALUE;
			final Map<Event, LinkedList<Event>> eventsByKey = new HashMap<>();
			orderedEvents = new LinkedList<>();
			int storedCount = 0;
			try {
				// Temp rows are read oldest first, with rowid breaking ties between equal
				// timestamps.
				cursor = db.rawQuery(String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
						"rowid",
						"tmp_events",
						"timestamp",
						"rowid",
						limit), null);
				if (cursor.moveToFirst()) {
					do {
						Event event = Event.fromTempCursor(cursor);
						LinkedList<Event> list = eventsByKey.get(event);
						if (list == null) {
							list = new LinkedList<>();
							eventsByKey.put(event, list);
						}
						list.add(event);
						orderedEvents.add(event);
					} while (cursor.moveToNext());
				} else {
					Logger.verbose("EventStorage", "temp db is empty");
				}
				// Rows read from the database come first; only they are recycled after the trace.
				// The buffered ones appended below still belong to fallbackBuffer.
				storedCount = orderedEvents.size();
			} catch (Throwable e) {
				Logger.debug("EventStorage", "failed to read temp events for tracing", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Buffered events are appended after the database rows, in
			// FallbackEventBuffer.EVENT_ORDER.
			if (!fallbackBuffer.events.isEmpty()) {
				PriorityQueue<Event> sortedEvents = new PriorityQueue<>(fallbackBuffer.events.size(), FallbackEventBuffer.EVENT_ORDER);
				sortedEvents.addAll(fallbackBuffer.events.values());
				while (!sortedEvents.isEmpty()) {
					Event event = sortedEvents.poll();
					LinkedList<Event> list = eventsByKey.get(event);
					if (list == null) {
						list = new LinkedList<>();
						eventsByKey.put(event, list);
					}
					list.add(event);
					orderedEvents.add(event);
				}
			}
			if (!orderedEvents.isEmpty()) {
				Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
				calendar.setTimeInMillis(orderedEvents.getFirst().timestamp);
				final String firstDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
				calendar.setTimeInMillis(orderedEvents.getLast().timestamp);
				final String lastDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
				Logger.verbose("EventStorage", "events in temp db count: %d\nevents in temp memory count: %d\nevent categories in temp db count: %d\nfrom %s(%d) to %s(%d)",
						orderedEvents.size(), fallbackBuffer.events.size(), eventsByKey.size(), firstDateString,
						orderedEvents.getFirst().timestamp, lastDateString, orderedEvents.getLast().timestamp);
			}
			Event.recycle(null, orderedEvents.subList(0, storedCount));
		}
	}

	/**
	 * Moves collected events into fallbackBuffer and returns the sum of their counts. An event
	 * equal to one already buffered is merged into it; otherwise the event becomes its own key and
	 * value.
	 */
	public int mergeIntoMemory(HashMap<Event, Event> collectedEvents) {
		int collectedCount = 0;
		for (Map.Entry<Event, Event> entry : collectedEvents.entrySet()) {
			Event value = entry.getValue();
			collectedCount += value.count;
			// Events read back from the temp table carry tempIds. They are refused here because
			// removal relies on tempIds to tell stored events from buffered ones.
			if (value.tempIds != null && value.tempIds.size() > 0) {
				throw new IllegalStateException("Can't insert events from the storage");
			}
			Event bufferedEvent = fallbackBuffer.events.get(value);
			if (bufferedEvent != null) {
				bufferedEvent.merge(value);
			} else {
				fallbackBuffer.events.put(value, value);
			}
		}
		Logger.debug("EventStorage", "In memory events count: %d, collected count: %d", fallbackBuffer.events.size(),
				collectedEvents.size());
		return collectedCount;
	}

	/**
	 * Clears the statement cache before closing the helper, so no statement from the closed
	 * connection is reused. A later getWritableDatabase or getReadableDatabase reopens the helper.
	 */
	public void deleteDatabase() {
		Logger.debug("EventStorage", "delete database started");
		for (int i = 0; i < statementCache.length; i++) {
			statementCache[i] = null;
		}
		dbHelper.close();
		// A failed delete is only logged, and the method returns normally.
		if (!context.deleteDatabase("collected_events.db")) {
			Logger.error("EventStorage", "failed to delete database");
		}
		Logger.debug("EventStorage", "database has been dropped successfully");
	}

	/**
	 * Pending events are collected first, so the count includes them. The result is the temp row
	 * count plus the number of buffered entries: 12 rows and 3 buffered events give 15.
	 */
	public void queryTempEventsCount(@NonNull final EventsListener listener) {
		Exception error = null;
		collectPendingEvents();
		Logger.verbose("EventStorage", "query temp events count");
		try {
			long startTime = System.nanoTime();
			long queryCount = getStatement(dbHelper.getReadableDatabase(), EventQueries.StatementType.SELECT_TEMP_EVENT_COUNT_STATEMENT)
					.simpleQueryForLong() + fallbackBuffer.events.size();
			logQueryTime("query temp events", startTime);
			Logger.verbose("EventStorage", "temp events count = %d", queryCount);
			listener.onCompleted(queryCount, Collections.<Event>emptyList());
		} catch (SQLiteDatabaseCorruptException e) {
			error = e;
			deleteDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			error = e;
			deleteDatabase();
		} catch (Throwable e) {
			error = new Exception(e);
		}
		// On failure, a non-empty buffer is reported as a successful count of its size, and
		// onError is called only when nothing is buffered.
		if (error != null) {
			if (fallbackBuffer.events.isEmpty()) {
				listener.onError(error);
			} else {
				listener.onCompleted(fallbackBuffer.events.size(), Collections.<Event>emptyList());
			}
			Logger.debug("EventStorage", "failed to query temp events count", error);
		}
	}

	/**
	 * Returns at most limit events: temp rows oldest first, then the oldest buffered events. When
	 * the last border event's first tempId still equals the largest temp id, borderEvents is
	 * returned again without reading the table.
	 */
	public void queryTempEvents(int limit, @Nullable final List<Event> borderEvents, @NonNull final EventsListener listener) {
		collectPendingEvents();
		Logger.verbose("EventStorage", "query temp events (limit = %d)", limit);
		Cursor cursor = null;
		Exception error = null;
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (borderEvents != null) {
				final Long firstBorderId;
				Long lastBorderId;
				// A non-null borderEvents must hold at least one event, because get(0) is called
				// without a size check.
				Event firstEvent = borderEvents.get(0);
				if (firstEvent.tempIds != null && !firstEvent.tempIds.isEmpty()) {
					firstBorderId = firstEvent.tempIds.peekFirst();
				} else {
					firstBorderId = null;
				}
				Event lastEvent = borderEvents.get(borderEvents.size() - 1);
				if (lastEvent.tempIds == null || lastEvent.tempIds.isEmpty()) {
					lastBorderId = null;
				} else {
					lastBorderId = lastEvent.tempIds.peekFirst();
				}
				// Only the last border id decides reuse. The first one is used only in the log
				// messages.
				if (lastBorderId != null) {
					long startTime = System.nanoTime();
					final long lastStoredId = getStatement(db, EventQueries.StatementType.SELECT_MAX_ID_STATEMENT).simpleQueryForLong();
					logQueryTime("query max temp event id", startTime);
					// A mismatch means rows were added after the border batch was read, so the
					// table is read again below.
					if (lastStoredId != lastBorderId.longValue()) {
						Logger.debug("EventStorage", "event range boarders (%d, %d) are not valid now", firstBorderId, lastBorderId);
					} else {
						Logger.verbose("EventStorage", "event range boarders (%d, %d) are still in temp db", firstBorderId, lastBorderId);
						listener.onCompleted(borderEvents.size(), borderEvents);
						return;
					}
				}
			}
			final LinkedList<Event> eventList;
			long startTime = System.nanoTime();
			cursor = db.rawQuery(String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
					"rowid",
					"tmp_events",
					"timestamp",
					"rowid",
					limit), null);
			eventList = new LinkedList<>();
			if (cursor.moveToFirst()) {
				do {
					Event currentEvent = Event.fromTempCursor(cursor);
					eventList.add(currentEvent);
				} while (cursor.moveToNext());
			}
			// The last row read from the database is marked before buffered events are appended,
			// so the mark always falls on a stored row.
			markIntervalEnd(db, eventList);
			// For example, with limit 100, 70 rows and 50 buffered events, the 30 oldest buffered
			// events are appended.
			if (eventList.size() < limit && !fallbackBuffer.events.isEmpty()) {
				// fill the rest of the limit with the oldest events kept in memory
				int remaining = limit - eventList.size();
				List<Event> bufferedEvents;
				if (!fallbackBuffer.events.isEmpty()) {
					int capacity = Math.min(remaining, fallbackBuffer.events.size());
					PriorityQueue<Event> sortedEvents = new PriorityQueue<>(fallbackBuffer.events.size(), FallbackEventBuffer.EVENT_ORDER);
					sortedEvents.addAll(fallbackBuffer.events.values());
					bufferedEvents = new ArrayList<>(capacity);
					while (!sortedEvents.isEmpty() && bufferedEvents.size() < remaining) {
						bufferedEvents.add(sortedEvents.poll());
					}
				} else {
					bufferedEvents = Collections.emptyList();
				}
				eventList.addAll(bufferedEvents);
			}
			logQueryTime("select temp events", startTime);
			logSelectedEvents(eventList);
			listener.onCompleted(eventList.size(), eventList);
		} catch (SQLiteDatabaseCorruptException e) {
			error = e;
			deleteDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			error = e;
			deleteDatabase();
		} catch (Throwable e) {
			error = new Exception(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// When the database fails, buffered events alone are served, up to limit, in EVENT_ORDER.
		if (error != null) {
			if (fallbackBuffer.events.isEmpty()) {
				listener.onError(error);
			} else {
				int capacity = Math.min(limit, fallbackBuffer.events.size());
				PriorityQueue<Event> sortedEvents = new PriorityQueue<>(fallbackBuffer.events.size(), FallbackEventBuffer.EVENT_ORDER);
				sortedEvents.addAll(fallbackBuffer.events.values());
				List<Event> bufferedEvents = new ArrayList<>(capacity);
				while (!sortedEvents.isEmpty() && bufferedEvents.size() < limit) {
					bufferedEvents.add(sortedEvents.poll());
				}
				listener.onCompleted(bufferedEvents.size(), bufferedEvents);
			}
			Logger.debug("EventStorage", "failed to query temp events", error);
		}
	}

	/**
	 * Marks the last stored event of a batch as an interval end, both in the temp table and on the
	 * object. A full disk or I/O error is only logged; other SQL errors reach queryTempEvents.
	 */
	public void markIntervalEnd(@NonNull SQLiteDatabase db, @NonNull LinkedList<Event> eventList) throws SQLException {
		Throwable error;
		try {
			final Event lastEvent;
			// An empty list needs no mark and returns without touching the database.
			if (!eventList.isEmpty()) {
				lastEvent = eventList.getLast();
				final SQLiteStatement markIntervalStatement = getStatement(db, EventQueries.StatementType.MARK_INTERVAL_END_STATEMENT);
				Long tempId;
				if (lastEvent.tempIds == null || lastEvent.tempIds.isEmpty()) {
					tempId = null;
				} else {
					tempId = lastEvent.tempIds.peekFirst();
				}
				// The update must change exactly one row. A last row without a tempId, or any
				// other row count, throws IllegalStateException.
				if (tempId != null) {
					markIntervalStatement.bindLong(1, tempId);
					if (markIntervalStatement.executeUpdateDelete() == 1) {
						lastEvent.intervalEnd = Boolean.TRUE;
						return;
					} else {
						throw new IllegalStateException("Can't mark last event as an interval end");
					}
				}
				throw new IllegalStateException("Temp id must be not null");
			}
			return;
		} catch (SQLiteFullException e) {
			error = e;
		} catch (SQLiteDiskIOException e) {
			error = e;
		}
		Logger.debug("EventStorage", error, "Failed to mark event as an interval end");
	}

	public void logSelectedEvents(final LinkedList<Event> orderedEvents) {
		if (debugConfig.ready) {
			for (Event event : orderedEvents) {
				if (Event.isProperty(event.flags)) {
					Logger.verbose("EventStorage", "selected temp property %s", event);
				} else {
					Logger.verbose("EventStorage", "selected temp event %s", event);
				}
			}
		}
	}

	/**
	 * Compiles each statement type once and caches it by ordinal. Bindings are cleared on every
	 * fetch, so values from an earlier use never carry over; for example, an unset key parameter
	 * becomes NULL.
	 */
	@NonNull
	public SQLiteStatement getStatement(@NonNull SQLiteDatabase db, EventQueries.StatementType type) {
		String query;
		SQLiteStatement statement = statementCache[type.ordinal()];
		if (statement == null) {
			switch (type) {
				case INSERT_TEMP_EVENT_STATEMENT:
					query = EventQueries.INSERT_TEMP_EVENT;
					break;
				case DELETE_TEMP_EVENT_STATEMENT:
					query = EventQueries.DELETE_TEMP_EVENT;
					break;
				case DELETE_TEMP_EVENT_RANGE_STATEMENT:
					query = EventQueries.DELETE_TEMP_EVENT_RANGE;
					break;
				case INSERT_PERM_EVENT_STATEMENT:
					query = EventQueries.INSERT_PERM_EVENT;
					break;
				case UPDATE_PERM_EVENT_STATEMENT:
					query = EventQueries.UPDATE_PERM_EVENT;
					break;
				case UPDATE_PERM_EVENT_LONG_STATEMENT:
					query = EventQueries.UPDATE_PERM_EVENT_LONG;
					break;
				case SELECT_TEMP_EVENT_COUNT_STATEMENT:
					query = EventQueries.SELECT_TEMP_EVENT_COUNT;
					break;
				case SELECT_PERM_EVENT_COUNT_STATEMENT:
					query = EventQueries.SELECT_PERM_EVENT_COUNT;
					break;
				case SELECT_MAX_ID_STATEMENT:
					query = EventQueries.SELECT_MAX_ID;
					break;
				case MARK_INTERVAL_END_STATEMENT:
					query = EventQueries.MARK_INTERVAL_END;
					break;
				case DELETE_PERM_EVENT_STATEMENT:
					query = EventQueries.DELETE_PERM_EVENT;
					break;
				case UPDATE_PERM_PROPERTY_STATEMENT:
					query = EventQueries.UPDATE_PERM_PROPERTY;
					break;
				case DELETE_PERM_PROPERTY_STATEMENT:
					query = EventQueries.DELETE_PERM_PROPERTY;
					break;
				default:
					throw new IllegalArgumentException(type.name());
			}
			// Compilation is logged according to NotifyFacade's module state, not debugConfig.
			if (NotifyFacade.getModule().state.ready) {
				Logger.debug("EventStorage", "compile statement type %s: \n%s\n", type, query);
			}
			statement = db.compileStatement(query);
			statementCache[type.ordinal()] = statement;
		}
		statement.clearBindings();
		return statement;
	}

	/**
	 * Messages arriving on another thread are reposted to the worker's handler. As a result, every
	 * case below runs only on the worker thread, one message at a time.
	 */
	@Override
	public boolean handleMessage(@NonNull Message message) {
		if (worker.getHandler().isCurrentThread()) {
			// Handling any message cancels the pending idle timeout and schedules a new one.
			BusMessageType key = BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT;
			worker.getHandler().removeMessages(key.ordinal());
			worker.getHandler().sendEmptyMessageDelayed(key.ordinal(), idleTimeout);
			MessageBusUtils.LogLevel logType = MessageBusUtils.LogLevel.NONE;
			if (debugConfig.ready) {
				logType = MessageBusUtils.LogLevel.EXTENDED;
			}
			BusMessageType messageType = MessageBusUtils.extractType(message, "EventStorage", logType);
			switch (messageType) {
				case EVENT_STORAGE_COLLECT_EVENT:
					collectPendingEvents();
					break;
				case EVENT_STORAGE_QUERY_TEMP_EVENTS: {
					// The argument array is laid out as limit, borderEvents, listener.
					int limit = MessageBusUtils.getArg(message, 0);
					Object paramList = message.obj;
					if (paramList != null && paramList instanceof Object[]) {
						// border events are optional, so the argument is read without a null check
						queryTempEvents(limit, (List<Event>) ((Object[]) paramList)[1],
								MessageBusUtils.getArg(message, 2));
						break;
					}
					Logger.error("MessageBusUtils", String.format(Locale.US, "Argument list must be non null (%s)",
							MessageBusUtils.TYPES[message.what]));
					throw new IllegalArgumentException("Argument list must be non null");
				}
				case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT:
					queryTempEventsCount(MessageBusUtils.getArg(message));
					break;
				case EVENT_STORAGE_QUERY_PERM_EVENTS: {
					// The arguments are toCategory, fromCategory, listener. The listener gets
					// either onCompleted with all matching perm rows or onError.
					String toCategory = MessageBusUtils.getArg(message, 0);
					String fromCategory = MessageBusUtils.getArg(message, 1);
					EventsListener listener = MessageBusUtils.getArg(message, 2);
					Logger.verbose("EventStorage", "query perm events (%s, %s)", toCategory, fromCategory);
					Cursor cursor = null;
					try {
						long startTime = System.nanoTime();
						cursor = dbHelper.getReadableDatabase().rawQuery(EventQueries.selectPermEventsQuery(toCategory, fromCategory), EventQueries.selectPermEventsArgs(toCategory, fromCategory));
						LinkedList<Event> permanentEvents = new LinkedList<>();
						if (cursor.moveToFirst()) {
							do {
								Event permanentEvent = Event.fromPermCursor(cursor);
								permanentEvents.add(permanentEvent);
							} while (cursor.moveToNext());
						}
						if (debugConfig.ready) {
							for (Event event : permanentEvents) {
								Logger.verbose("EventStorage", "perm event %s", event);
							}
						}
						listener.onCompleted(permanentEvents.size(), permanentEvents);
						logQueryTime("select perm events", startTime);
					} catch (Exception e) {
						listener.onError(e);
						Logger.debug("EventStorage", "failed to query perm events", e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					break;
				}
				case EVENT_STORAGE_REMOVE_EVENTS: {
					Object obj = message.obj;
					if (obj != null) {
						List<Event> eventsToRemove = (List<Event>) obj;
						Logger.verbose("EventStorage", "remove tmp events (size = %d)", eventsToRemove.size());
						if (eventsToRemove.isEmpty()) {
							break;
						}
						// events held only in memory are dropped from the buffer, the others are stored in the temp db
						if (!fallbackBuffer.events.isEmpty()) {
							int sizeBefore = fallbackBuffer.events.size();
							LinkedList<Event> storedEvents = new LinkedList<>();
							for (Event event : eventsToRemove) {
								// An event stays on the database path when it carries tempIds, or
								// when removing it from the buffer finds nothing.
								if (event.tempIds != null && event.tempIds.size() > 0
										|| fallbackBuffer.events.remove(event) == null) {
									storedEvents.add(event);
								}
							}
							Logger.debug("FallbackEventBuffer", "Removed: %d, left: %d,  skipped: %d",
									sizeBefore - fallbackBuffer.events.size(), fallbackBuffer.events.size(),
									storedEvents.size());
							eventsToRemove = storedEvents;
						}
						if (eventsToRemove.isEmpty()) {
							Logger.debug("EventStorage", "No storage events to remove, in memory temp count: %d",
									fallbackBuffer.events.size());
							break;
						}
						long startTime = System.nanoTime();
						SQLiteDatabase db = null;
						Exception error = null;
						try {
							TreeSet<Long> ids = new TreeSet<>();
							// Contiguous ids are deleted by one range statement that must report
							// ids.size() rows; for example, {10, 11, 12} deletes 10 to 12 and
							// expects 3. Otherwise each id is deleted separately and must remove
							// exactly one row.
							boolean hasRange = isContiguousRange(eventsToRemove, ids);
							Logger.verbose("EventStorage", "remove tmp events (has range = %s)", hasRange);
							db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							if (!hasRange) {
								for (Long id : ids) {
									SQLiteStatement statement = getStatement(db, EventQueries.StatementType.DELETE_TEMP_EVENT_STATEMENT);
									statement.bindLong(1, id);
									if (statement.executeUpdateDelete() != 1L) {
										throw new IllegalStateException("Failed to delete event");
									}
								}
							} else {
								SQLiteStatement statement = getStatement(db, EventQueries.StatementType.DELETE_TEMP_EVENT_RANGE_STATEMENT);
								statement.bindLong(1, ids.first());
								statement.bindLong(2, ids.last());
								long deletedCount = statement.executeUpdateDelete();
								if (deletedCount != ids.size()) {
									Logger.error("EventStorage", String.format(Locale.US,
											"Failed to delete ranged events (expected: %d, actual: %d)",
											ids.size(), deletedCount));
									throw new IllegalStateException("Failed to delete ranged events");
								}
							}
							// The perm copy runs inside the same transaction, so the temp
							// deletions and the perm inserts commit or roll back together.
							insertPermEvents(db, eventsToRemove);
							db.setTransactionSuccessful();
							logQueryTime("remove temp events", startTime);
							// Recycling happens only after a successful run. On failure the
							// rollback leaves the temp rows in place.
							Event.recycle(null, eventsToRemove);
						} catch (SQLException e) {
							error = e;
						} catch (Throwable e) {
							error = new Exception(e);
						} finally {
							try {
								if (db != null && db.inTransaction()) {
									db.endTransaction();
								}
							} catch (SQLException e) {
								error = e;
							}
						}
						if (error != null) {
							Logger.debug("EventStorage", "Failed to remove temp events", error);
							if ((error instanceof SQLiteDatabaseCorruptException)
									|| (error instanceof SQLiteCantOpenDatabaseException)) {
								deleteDatabase();
							}
							// After a full-disk failure the perm table is emptied in its own
							// statement, outside the rolled-back transaction.
							if (error instanceof SQLiteFullException && db != null) {
								try (SQLiteStatement deleteStatement = db.compileStatement(EventQueries.DELETE_ALL_PERM_EVENTS)) {
									int deletedCount = deleteStatement.executeUpdateDelete();
									Logger.debug("EventStorage", "All %d perm events deleted", deletedCount);
								} catch (SQLiteFullException e) {
									Logger.debug("EventStorage", "Failed to delete perm events", e);
								}
							}
						}
						// Counts perm rows and deletes the surplus above 1000; for example, 1250
						// rows lead to deleting 250. A wrong deleted count is only logged, and the
						// transaction is still committed.
						if (!permTableChecked) {
							Logger.verbose("EventStorage", "check perm table size");
							long checkStartTime = System.nanoTime();
							SQLiteDatabase permDb = null;
							boolean transactionStarted = false;
							try {
								permDb = dbHelper.getWritableDatabase();
								long permCount = getStatement(permDb, EventQueries.StatementType.SELECT_PERM_EVENT_COUNT_STATEMENT)
										.simpleQueryForLong();
								Logger.verbose("EventStorage", "perm events count = %d", permCount);
								long extraCount = permCount - 1000L;
								if (extraCount > 0L) {
									// The flag is set before beginTransaction, so the finally
									// block ends only a transaction this block started.
									transactionStarted = true;
									permDb.beginTransaction();
									SQLiteStatement statement = getStatement(permDb, EventQueries.StatementType.DELETE_PERM_EVENT_STATEMENT);
									statement.bindLong(1, extraCount);
									long deletedCount = statement.executeUpdateDelete();
									if (deletedCount != extraCount) {
										Logger.error("EventStorage", "failed to remove extra perm events");
									} else {
										Logger.verbose("EventStorage", "perm events deleted count = %d", deletedCount);
									}
									permDb.setTransactionSuccessful();
								}
								logQueryTime("check perm table size", checkStartTime);
								permTableChecked = true;
							} catch (Throwable e) {
								Logger.debug("EventStorage", "Failed to check perm events table size", e);
							} finally {
								if (permDb != null && transactionStarted) {
									try {
										if (permDb.inTransaction()) {
											permDb.endTransaction();
										}
									} catch (SQLException e) {
										Logger.debug("EventStorage", "Failed to check perm events table size (trx)", e);
									}
								}
							}
						}
						traceStoredEvents(db);
						// Debug-only dump of the perm table. Rows are grouped by groupKey, which
						// is filled in for rows that lack one.
						if (debugConfig.ready && db != null) {
							Cursor cursor = null;
							final int limit = Integer.MAX_VALUE;
							try {
								cursor = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC LIMIT %d",
										"perm_events",
										"timestamp",
										limit), null);
								Map<String, LinkedList<Event>> eventsByKey = new HashMap<>();
								LinkedList<Event> permEvents = new LinkedList<>();
								if (cursor.moveToFirst()) {
									do {
										Event event = Event.fromPermCursor(cursor);
										if (event.groupKey == null) {
											// properties are grouped by category, events by category, value and properties
											if (Event.isProperty(event.flags)) {
												event.groupKey = event.category;
											} else {
												event.groupKey = event.category
														+ (event.value == null ? "" : event.value)
														+ (event.properties == null ? "" : event.properties);
											}
										}
										LinkedList<Event> group = eventsByKey.get(event.groupKey);
										if (group == null) {
											group = new LinkedList<>();
											eventsByKey.put(event.groupKey, group);
										}
										group.add(event);
										permEvents.add(event);
									} while (cursor.moveToNext());
									Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
									calendar.setTimeInMillis(permEvents.getFirst().timestamp);
									String firstDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
									calendar.setTimeInMillis(permEvents.getLast().timestamp);
									String lastDateString = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
									Logger.verbose("EventStorage",
											"events in perm db count: %d\nevent categories in perm db count: %d\nfrom %s(%d) to %s(%d)",
											permEvents.size(), eventsByKey.size(), firstDateString,
											permEvents.getFirst().timestamp, lastDateString,
											permEvents.getLast().timestamp);
								}
								// The perm events read for the dump are recycled even when the
								// cursor returned no rows.
								Event.recycle(null, permEvents);
							} catch (Throwable e) {
								Logger.debug("EventStorage", "failed to read perm events for tracing", e);
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
						}
						break;
					}
					// A null argument list is a caller error and throws out of handleMessage.
					Logger.error("MessageBusUtils", String.format(Locale.US, "Argument list must be non null (%s)",
							MessageBusUtils.TYPES[message.what]));
					throw new IllegalArgumentException("Argument list must be non null");
				}
				case EVENT_STORAGE_CLEAR:
					deleteDatabase();
					break;
				// Closing the helper is enough here, because the next message that touches the
				// database reopens it.
				case EVENT_STORAGE_CONNECTION_TIMEOUT:
					Logger.debug("EventStorage", "Close connection after timeout");
					worker.getHandler().removeMessages(messageType.ordinal());
					for (int i = 0; i < statementCache.length; i++) {
						statementCache[i] = null;
					}
					dbHelper.close();
					break;
				// Besides closing the connection, all queued callbacks and messages on the
				// worker's handler are dropped.
				case API_STOP:
					Logger.debug("EventStorage", "Close connection and stop dispatcher");
					for (int i = 0; i < statementCache.length; i++) {
						statementCache[i] = null;
					}
					dbHelper.close();
					if (worker.handler != null) {
						worker.handler.removeCallbacksAndMessages(null);
						break;
					}
					break;
				// delete() clears pendingEvents and posts EVENT_STORAGE_CLEAR, so the file is
				// deleted on a later turn of the worker.
				case API_RESET:
					delete();
					break;
				case API_SHUTDOWN:
					worker.shutdown();
					break;
				// Message types without a case throw instead of being ignored.
				default:
					throw new IllegalArgumentException("EventStorage is not implemented");
			}
			return true;
		}
		worker.getHandler().sendMessage(message);
		return true;
	}

	/**
	 * Safe to call from any thread, because the event only joins the concurrent queue. Each call
	 * cancels the pending collect message and schedules a new one 500 ms later, so collection
	 * waits until 500 ms pass without a new event.
	 */
	@Override
	public void collectEvent(@NonNull String category, @Nullable Object value, @Nullable Map<String, String> properties, @NonNull String partitionKey, @Nullable String key, int priority, long timestamp) {
		Event newEvent = createEvent(category, value, properties, partitionKey, key, priority, timestamp);
		pendingEvents.offer(newEvent);
		BusMessageType collectType = BusMessageType.EVENT_STORAGE_COLLECT_EVENT;
		worker.getHandler().removeMessages(collectType.ordinal());
		worker.getHandler().sendEmptyMessageDelayed(collectType.ordinal(), 500);
	}

	@Override
	public void removeTemporaryEvents(@NonNull List<Event> tempEvents) {
		Message message = MessageBusUtils.createMessage(BusMessageType.EVENT_STORAGE_REMOVE_EVENTS, tempEvents);
		worker.getHandler().sendMessage(message);
	}

	@Override
	public void recycleUnusedEvents(@NonNull List<Event> tempEvents) {
		Event.recycle(null, tempEvents);
	}

	@Override
	public void collectEventBatch(@NonNull Map<String, Object> events, @NonNull String partitionKey, @Nullable String key, int priority, long timestamp) {
		for (Map.Entry<String, Object> eventEntry : events.entrySet()) {
			Event newEvent = createEvent(eventEntry.getKey(), eventEntry.getValue(), null, partitionKey, key, priority, timestamp);
			pendingEvents.offer(newEvent);
		}
		BusMessageType collectType = BusMessageType.EVENT_STORAGE_COLLECT_EVENT;
		worker.getHandler().removeMessages(collectType.ordinal());
		worker.getHandler().sendEmptyMessageDelayed(collectType.ordinal(), 500);
	}

	@Override
	public void delete() {
		pendingEvents.clear();
		Message message = MessageBusUtils.createMessage(BusMessageType.EVENT_STORAGE_CLEAR, (Object) null);
		worker.getHandler().sendMessage(message);
	}

	@Override
	public void queryTemporaryEventsCount(@NonNull EventsListener listener) {
		worker.getHandler().sendMessage(MessageBusUtils.createMessage(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, listener));
	}

	@Override
	public void queryTemporaryEvents(int maxAmount, @Nullable List<Event> borderEvents, @NonNull EventsListener listener) {
		Message message = MessageBusUtils.createMessage(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS, maxAmount, borderEvents, listener);
		worker.getHandler().sendMessage(message);
	}

	@Override
	public void queryPermanentEvents(@Nullable String toCategory, @Nullable String fromCategory, @NonNull EventsListener listener) {
		Message message = MessageBusUtils.createMessage(BusMessageType.EVENT_STORAGE_QUERY_PERM_EVENTS, toCategory, fromCategory, listener);
		worker.getHandler().sendMessage(message);
	}

	@Override
	public void initialize() {
		messageBus.register(Arrays.asList(BusMessageType.API_RESET, BusMessageType.API_SHUTDOWN), new MessageHandler() {
			@Override
			public boolean handleMessage(@NonNull Message message) {
				switch (MessageBusUtils.extractType(message, "EventStorage")) {
					case API_STOP:
					case API_RESET:
					case API_SHUTDOWN:
						worker.getHandler().forward(message);
						return true;
					default:
						return false;
				}
			}
		});
	}

	/**
	 * Installed for the worker thread. On a crash it clears the statement cache and closes the
	 * helper, then always passes the exception to the wrapped handler, even when closing fails.
	 */
	public final class EmergencyCloseHandler implements Thread.UncaughtExceptionHandler {
		@NonNull
		public final Thread.UncaughtExceptionHandler delegate;

		public EmergencyCloseHandler(@NonNull Thread.UncaughtExceptionHandler delegate) {
			this.delegate = delegate;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			Logger.debug("EventStorage", throwable, "Db fatal error in thread: %s", thread);
			try {
				for (int i = 0; i < statementCache.length; i++) {
					statementCache[i] = null;
				}
				dbHelper.close();
			} catch (Throwable closeError) {
				Logger.error("EventStorage", "Failed to proceed emergency db close");
			}
			this.delegate.uncaughtException(thread, throwable);
		}
	}
}
