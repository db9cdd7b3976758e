/*
 * Validates incoming events, passes them to in-process listeners registered by event key, and
 * hands them to the event storage with the current session id and a server-adjusted timestamp. A
 * single rate limiter gates single events, batches and app-state changes. Upload timing is driven
 * by bus messages: the stored "events_last_report" and "events_has_immediate" values decide
 * whether scheduleReport uploads at once or posts a delayed check, and a repeating half-day alarm
 * re-triggers it. uncollectedCount tracks events handed to storage but not yet reported as
 * collected; the device lock taken for high-tier events is released when it reaches zero.
 * initialize must run first to register on the bus and schedule the alarm.
 */
package lanrabex.component;

import android.app.AlarmManager;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.bus.EventBus;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.request.RequestExecutor;
import lanrabex.request.RequestLauncher;
import lanrabex.requests.RequestFactory;
import lanrabex.wiring.AlarmController;
import lanrabex.wiring.NotifyCore;
import lanrabex.system.DeviceLock;
import lanrabex.system.ValueStorage;
import lanrabex.logging.ErrorReporter;
import lanrabex.utils.Logger;
import lanrabex.utils.RateLimiter;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.AlarmReceiver;

/**
 * Component for event sending to server
 */
public final class EventManager implements MessageHandler, EventsCollector {
	public final NotifyModule.CoreState config;
	public final EventBus dispatcher;

	public final Lazy<NotifyApiSettings> settings;
	public final Lazy<ValueStorage> preferences;
	public final Lazy<EventStorage> storage;
	public final Lazy<RequestExecutor> requestSender;
	public final Lazy<RequestFactory> requestFactory;
	public final Lazy<DeviceLock> lockManager;
	public final Lazy<AlarmController> alarmFactory;

	public final NotifyCore core;
	public final SessionProvider sessionProvider;

	/**
	 * Maps an event key to its listeners; addListener and removeEventList change it, and
	 * notifyListeners reads it.
	 */
	public final ListenerRegistry listenerRegistry = new ListenerRegistry();
	/**
	 * Raised by accountEvents and lowered by EVENT_STORAGE_EVENTS_COLLECTED, clamped at zero
	 * there.
	 */
	public int uncollectedCount = 0;
	/**
	 * Shared by recordEvent, collectEventBatch and the app-state handler, so a burst on one path
	 * can cause events on another path to be discarded.
	 */
	public final RateLimiter limiter = new RateLimiter();

	/**
	 * Create component for event sending to server
	 */
	@Inject
	public EventManager(@NonNull EventBus dispatcher,
						@NonNull NotifyCore core,
						@NonNull SessionProvider provider,
						@NonNull NotifyModule.CoreState config,
						@NonNull Lazy<AlarmController> alarmFactory,
						@NonNull Lazy<RequestExecutor> requestSender,
						@NonNull Lazy<ValueStorage> preferences,
						@NonNull Lazy<EventStorage> storage,
						@NonNull Lazy<NotifyApiSettings> settings,
						@NonNull Lazy<RequestFactory> requestFactory,
						@NonNull Lazy<DeviceLock> lockManager) {
		// Only stores dependencies; the Lazy ones are resolved on their first get(), so
		// construction itself touches no settings, storage or preferences.
		this.config = config;
		this.alarmFactory = alarmFactory;
		this.requestSender = requestSender;
		this.storage = storage;
		this.dispatcher = dispatcher;
		this.preferences = preferences;
		this.core = core;
		this.sessionProvider = provider;
		this.settings = settings;
		this.requestFactory = requestFactory;
		this.lockManager = lockManager;
	}

	@Override
	public final void collectEvent(@NonNull String key, @Nullable Object value,
							 @Nullable Map<String, String> properties,
							 @Nullable String target, int flags) {
		// The server timestamp is computed here once; recordEvent takes it as a parameter so other
		// callers can supply their own.
		long currentTime = System.currentTimeMillis();
		long serverTime = settings.get().convertToServerTimeStamp(currentTime);
		recordEvent(key, value, properties, target, serverTime, flags);
	}

	/**
	 * A batch is all-or-nothing: one limiter permit covers the whole map, and a single invalid
	 * entry drops every event (or throws in strict mode). Properties are not checked, because null
	 * is passed to isValidEvent.
	 */
	@Override
	public final void collectEventBatch(@NonNull Map<String, Object> events, @Nullable String target, int flags) {
		// Rate limiting applies unless the flags exempt the events from it
		if (!Event.isRateLimitExempt(flags)) {
			if (!limiter.tryAcquire()) {
				Logger.warn("EventManager", "Too fast event sending detected (discard current)");
				return;
			}
		}

		boolean allValid = true;

		if (events != null) {
			for (Map.Entry<String, Object> event : events.entrySet()) {
				if (!isValidEvent(event.getKey(), event.getValue(), null, flags, config.ready)) {
					allValid = false;
					break;
				}
			}
		} else {
			Logger.warn("EventManager", "Null event mapping is not allowed");
			allValid = false;
		}

		if (!allValid) {
			if (config.strictMode) {
				throw new RuntimeException("Not valid key, value or properties for event batch");
			}

			return;
		}

		// Listeners receive the local wall-clock time, while storage and accounting use the
		// server-adjusted one.
		long currentTime = System.currentTimeMillis();
		long serverTime = settings.get().convertToServerTimeStamp(currentTime);
		for (Map.Entry<String, Object> event : events.entrySet()) {
			notifyListeners(event.getKey(), event.getValue(), currentTime);
		}

		// Bit 4 marks the whole batch as high tier, for example flags 5 gives (5 & 4) == 4 and so
		// true, and every entry is counted toward uncollectedCount.
		accountEvents((flags & 4) == 4, events.size(), serverTime);
		storage.get().collectEventBatch(
				events, sessionProvider.getSession().getId(), target, flags, serverTime);
	}

	/**
	 * A limiter permit is used before validation, so an invalid event still uses up rate budget.
	 * When validation fails, the event is dropped without notice unless strict mode throws.
	 */
	public final void recordEvent(@NonNull String key,
							 @Nullable Object value,
							 @Nullable Map<String, String> properties,
							 @Nullable String target,
							 long serverTime,
							 int flags) {
		// Rate limiting applies unless the flags exempt the event from it
		if (!Event.isRateLimitExempt(flags)) {
			if (!limiter.tryAcquire()) {
				Logger.warn("EventManager", "Too fast event sending detected (discard current)");
				return;
			}
		}

		if (isValidEvent(key, value, properties, flags, config.ready)) {
			notifyListeners(key, value, System.currentTimeMillis());
			accountEvents((flags & 4) == 4, 1, serverTime);
			storage.get().collectEvent(key, value, properties,
					sessionProvider.getSession().getId(),
					target, flags, serverTime);
		} else {
			if (config.strictMode) {
				throw new RuntimeException("Not valid key, value or properties for event " + key);
			}
		}
	}

	public final void notifyListeners(@NonNull String key, @Nullable Object value, @Nullable Long timestamp) {
		final List<EventListener> listeners = listenerRegistry.listeners.get(key);
		if (listeners != null) {
			Logger.debug("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners",
					key, value, listeners.size());
			// Iterates over a copy so that a listener which adds or removes listeners during
			// dispatch does not change the list being looped over.
			List<EventListener> tempListeners = new ArrayList<EventListener>(listeners);
			for (EventListener listener : tempListeners) {
				listener.handleEventWithName(key, value != null ? value.toString() : null, timestamp);
			}
		}
	}

	/**
	 * The stored timestamp matters only by its presence: getUploadInterval drops to 10 seconds
	 * while it exists. Every high-tier call acquires the lock. It is released only when
	 * uncollectedCount falls to zero while the flag is still set.
	 */
	public final void accountEvents(boolean hasHighTierEvents, int count, long serverTimeStamp) {
		if (hasHighTierEvents) {
			preferences.get().putValue("events_has_immediate", serverTimeStamp).commit();

			// Prevent system from sleeping if we have high tier events
			lockManager.get().acquireLock(this, false, 0);
		}

		uncollectedCount += count;
	}

	/**
	 * Handles three cases: no previous report, a report older than the interval (or in the
	 * future), and a recent report that needs a delay for the rest of the interval.
	 */
	public final void scheduleReport() {
		Long lastUploadTimestamp = preferences.get().getLongValue("events_last_report", null);
		long currentTimestamp = System.currentTimeMillis();

		if (lastUploadTimestamp == null) {
			Logger.info("EventManager", "First event report for instance scheduled");

			// Saving the current time here makes later calls measure age from this first schedule
			// instead of treating every call as a first run.
			preferences.get().putValue("events_last_report", currentTimestamp).commit();
			// Caps the first delay at 20 seconds; with the immediate flag set the interval is
			// 10000, so the first report comes after 10000 ms.
			final long scheduleTime = Math.min(20000L, getUploadInterval());

			Logger.info("EventManager", "Schedule first report in %d", scheduleTime);
			// Pending check and first-report messages are removed so only one delayed report stays
			// queued.
			core.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());

			core.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal());
			if (scheduleTime == 0) {
				uploadEvents();
			} else {
				core.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_FIRST_REPORT.ordinal(), scheduleTime);
			}
		} else {
			long age = currentTimestamp - lastUploadTimestamp;

			// A negative age means the clock went back below the saved time; it is handled like an
			// expired interval so the upload is not delayed by a wrong gap.
			if (age < 0 || age > getUploadInterval()) {
				Logger.info("EventManager", "Schedule report in %d", 0L);

				core.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
				uploadEvents();
			} else {
				// Delays only the rest of the interval: with a 60000 ms interval and an age of
				// 45000 ms, the check is posted 15000 ms from now.
				final long scheduleTime = getUploadInterval() - age;

				Logger.info("EventManager", "Schedule report in %d", scheduleTime);

				core.getDispatcher().removeMessages(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
				if (scheduleTime == 0) {
					uploadEvents();
				} else {
					core.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_MANAGER_CHECK_REPORT.ordinal(), scheduleTime);
				}
			}
		}
	}

	public final long getUploadInterval() {
		// While any high-tier event timestamp is stored, uploads run every 10 seconds whatever the
		// server setting is.
		if (preferences.get().getValue("events_has_immediate") != null) {
			return 10000L;
		}

		final Long serverTimeout = settings.get().getUploadEventsTimeout();
		final long defaultTimeout = config.ready ? 60000L : 600000L;
		// A server timeout can only lengthen the interval. When ready, a server value of 30000
		// gives 60000 and 120000 gives 120000; when not ready the floor is 600000.
		return serverTimeout != null && serverTimeout > 0 && serverTimeout >= defaultTimeout
				? serverTimeout : defaultTimeout;
	}

	@Override
	public final void queryPermanentEvents(@Nullable String target, @Nullable String source, @NonNull EventsListener listener) {
		storage.get().queryPermanentEvents(target, source, listener);
	}

	@Override
	public final void initialize() {
		dispatcher.register(Arrays.asList(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT,
				BusMessageType.EVENT_MANAGER_CHECK_REPORT,
				BusMessageType.EVENT_MANAGER_FIRST_REPORT,
				BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED,
				BusMessageType.APP_STATE_TRACKER_STATE_CHANGED,
				BusMessageType.SERVER_ACTION_RESULT,
				BusMessageType.API_RESET), this);

		Logger.info("EventManager", "Check unreported events");
		// The alarm is identified by its action name, and API_RESET builds the same action to
		// cancel it.
		AlarmReceiver.Builder builder = alarmFactory.get().createBuilder();
		builder.intent.setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name());
		builder.repeating = true;
		builder.setInterval(AlarmManager.INTERVAL_HALF_DAY).schedule();

		// Checks on startup for events left from earlier runs and queues a check report if there
		// are any.
		storage.get().queryTemporaryEventsCount(new EventsListener() {
			@Override
			public final void onCompleted(long count, @NonNull List<Event> events) {
				Logger.info("EventManager", "Unreported events on start count: %d", count);

				if (count > 0) {
					dispatcher.post(MessageBusUtils.createMessage(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
				}
			}

			@Override
			public final void onError(Exception e) {
				ErrorReporter.report("EventManager", "Failed to check events count", e);
			}
		});
	}

	@Override
	public final boolean handleMessage(@NonNull Message message) {
		switch (MessageBusUtils.extractType(message, "EventManager",
				config.ready ? MessageBusUtils.LogLevel.EXTENDED : MessageBusUtils.LogLevel.NONE)) {
			case API_RESET: {
				Logger.info("EventManager", "reset state and events");

				AlarmReceiver.Builder builder = alarmFactory.get().createBuilder();
				builder.intent.setAction(BusMessageType.EVENT_MANAGER_PERIODIC_REPORT.name());
				builder.cancel();
				// Clearing both values makes the next scheduleReport treat itself as a first
				// report with the normal interval.
				preferences.get()
						.removeValue("events_has_immediate")
						.removeValue("events_last_report")
						.commit();
				storage.get().delete();
				return true;
			}
			case EVENT_MANAGER_CHECK_REPORT: {
				scheduleReport();
				return true;
			}
			// Periodic and check triggers both go through scheduleReport, so they keep to the
			// interval instead of uploading at once.
			case EVENT_MANAGER_PERIODIC_REPORT: {
				scheduleReport();
				return true;
			}
			case EVENT_MANAGER_FIRST_REPORT: {
				// No interval check here, since scheduleReport already timed this message; the
				// result is true only when the upload feature is enabled.
				return uploadEvents();
			}
			case EVENT_STORAGE_EVENTS_COLLECTED: {
				// The argument is the number of events storage finished collecting; clamping keeps
				// extra confirmations from pushing the counter below zero.
				int processed = MessageBusUtils.getSingleArg(message);
				uncollectedCount -= processed;
				if (uncollectedCount < 0) {
					uncollectedCount = 0;
				}

				if (config.ready) {
					Logger.info("EventManager", "Uncollected event count: %d", uncollectedCount);
				}

				// Releases the lock only while the immediate flag exists, which matches the only
				// path that acquires it.
				if (uncollectedCount == 0 && preferences.get().getValue("events_has_immediate") != null) {
					lockManager.get().releaseLock(this);
				}

				scheduleReport();
				return true;
			}
			case SERVER_ACTION_RESULT: {
				final ResponseBase responseBase = MessageBusUtils.getSingleArg(message);
				Logger.info("EventManager", "Handle action response: %s", responseBase);

				boolean result = false;
				RequestBase request;
				// Only successful responses to an events request are handled; for all other
				// responses this case returns false.
				if (responseBase.isSuccess() && (request = responseBase.request) instanceof EventsApiRequest) {
					final LinkedList<Event> collectedEvents = ((EventsApiRequest) request).events;
					Logger.info("EventManager", "Uploaded events count: %s",
							collectedEvents == null ? null : collectedEvents.size());

					if (collectedEvents != null) {
						Logger.debug("EventManager", "Remove uploaded events count: %d", collectedEvents.size());
						preferences.get().putValue("events_last_report", System.currentTimeMillis()).commit();
						// Deletes exactly the events carried by the finished request, so events
						// stored during the upload stay for the next report.
						storage.get().removeTemporaryEvents(collectedEvents);
					}

					final String lastEventReported = preferences.get().getValue("events_has_immediate");
					if (lastEventReported != null) {
						Logger.info("EventManager", "Check unsent events due to immediate event flag (timestamp: %s)",
								lastEventReported);

						// The count query decides whether the immediate flag can be cleared or
						// another report is needed.
						storage.get().queryTemporaryEventsCount(new UnreportedCountListener(this));
					}

					result = true;
				}

				return result;
			}
			case APP_STATE_TRACKER_STATE_CHANGED: {
				final StateChangeEvent stateChangeEvent = MessageBusUtils.getSingleArg(message);

				// This path has no exemption flag, so every state change uses a limiter permit and
				// is dropped when none is free.
				if (!limiter.tryAcquire()) {
					Logger.warn("EventManager", "Too fast event sending detected (discard current)");
					return true;
				}

				long currentTime = System.currentTimeMillis();
				long serverTime = settings.get().convertToServerTimeStamp(currentTime);

				// Never counts as high tier, so state changes never take the device lock. The key
				// is not passed through isValidEvent, and the session id comes from the state
				// event rather than the session provider.
				accountEvents(false, 1, serverTime);
				storage.get().collectEvent(
						stateChangeEvent.foreground
								? "ForegroundTimePerSession"
								: "BackgroundTimePerSession",
						stateChangeEvent.getDuration(),
						null,
						stateChangeEvent.getSessionId(),
						null,
						Event.FLAG_INTERNAL,
						serverTime);
				return true;
			}
		}

		return false;
	}

	public final boolean uploadEvents() {
		Logger.info("EventManager", "Start upload event request");

		if (settings.get().isFeatureEnabled("notify_upload_events")) {
			// The report time is saved when the request is launched, not when it completes, so
			// scheduleReport measures the interval from the launch.
			preferences.get().putValue("events_last_report", System.currentTimeMillis()).commit();
			RequestLauncher.launch("EventManager", requestSender.get(), requestFactory.get().eventsApiRequest());

			return true;
		}
		return false;
	}

	@Override
	public final void addListener(@NonNull List<String> events, @NonNull EventListener listener) {
		// Nothing prevents duplicates: adding the same listener twice to a key makes it fire
		// twice, and each removal takes out one occurrence.
		for (String event : events) {
			List<EventListener> listeners = listenerRegistry.listeners.get(event);
			if (listeners == null) {
				listeners = new ArrayList<>();
				listenerRegistry.listeners.put(event, listeners);
			}
			listeners.add(listener);
		}
	}

	@Override
	public final void removeEventList(@NonNull List<String> events, @NonNull EventListener listener) {
		for (String event : events) {
			List<EventListener> listeners = listenerRegistry.listeners.get(event);
			if (listeners != null && listeners.remove(listener)) {
				continue;
			}
			// The exception is passed only so the log shows where the unmatched removal came from.
			Logger.debug("EventListenersHandlerDelegate", new RuntimeException(),
					"Trying remove listener, but listener not register with this event (%s)", event);
		}
	}

	public static boolean isValidEvent(@NonNull String key, @Nullable Object value, @Nullable Map<String, String> properties, int flags, boolean configReady) {
		// A key must have 1 to 100 characters; a 101-character key is rejected.
		if (TextUtils.isEmpty(key) || key.length() > 100) {
			Logger.warn("EventManager", "Empty or too big key: %s", key);
			return false;
		}

		if (configReady) {
			boolean validName = true;
			for (int index = 0; index < key.length(); index++) {
				char ch = key.charAt(index);
				if (!Character.isLetterOrDigit(ch) && ch != '_') {
					validName = false;
					break;
				}
			}
			// The character check only logs when it fails; a key with other characters is still
			// accepted.
			if (!validName) {
				Logger.warn("EventManager", "Invalid key name: %s (must contain only alphanumeric symbols and '_')", key);
			}
		}

		// An event with no value and no properties is valid once its key passes.
		if (value == null && properties == null) {
			return true;
		}

		if (value != null && !isValidValue(flags, value)) {
			return false;
		}

		if (properties != null) {
			// Only property values are length-checked; property keys are not checked.
			for (String val : properties.values()) {
				if (!isValidValue(flags, val)) {
					return false;
				}
			}
		}

		return true;
	}

	public static boolean isValidValue(int flags, @NonNull Object value) {
		// Flag bit 1 allows longer values
		final int limit = (flags & Event.FLAG_INTERNAL) != 0 ? 500 : 200;
		// Numbers pass whatever their size; strings and other values are measured by their text
		// length against the limit.
		if (value instanceof Number) {
			return true;
		} else if (value instanceof String) {
			String valueStr = (String) value;
			if (valueStr.length() > limit) {
				Logger.warn("EventManager", "Too big value: %s", valueStr);
				return false;
			}

			return true;
		} else {
			Class<?> clazz = value.getClass();
			String stringValue;
			if (clazz.isArray()) {
				// Arrays of int, long and String are measured by their Arrays.toString form, for
				// example new int[]{1, 2} becomes "[1, 2]", which is 6 characters.
				Class<?> itemClass = clazz.getComponentType();
				if (itemClass == int.class) {
					stringValue = Arrays.toString((int[]) value);
				} else if (itemClass == long.class) {
					stringValue = Arrays.toString((long[]) value);
				} else if (itemClass == String.class) {
					stringValue = Arrays.toString((String[]) value);
				} else {
					stringValue = value.toString();
				}
			} else {
				stringValue = value.toString();
			}
			if (stringValue.length() > limit) {
				Logger.warn("EventManager", "Too big value: %s", stringValue);
				return false;
			}
			return true;
		}
	}

	/**
	 * Written by StorageQueryListener from the storage callback and read by the waiting caller
	 * once the latch opens.
	 */
	public static final class QueryResult {
		public List<Event> events;
	}

	@Override
	@NonNull
	public final List<Event> queryTemporaryEventsSync(int limit, @Nullable List<Event> excluded) {
		if (limit > 0) {
			final QueryResult result = new QueryResult();
			final CountDownLatch latch = new CountDownLatch(1);
			storage.get().queryTemporaryEvents(limit, excluded, new StorageQueryListener(result, latch));
			try {
				if (!latch.await(120000L, TimeUnit.MILLISECONDS)) {
					ErrorReporter.report("EventManager", "Timeout to storage request expired",
							new IllegalStateException("Timeout to storage request expired"));
				}
			} catch (InterruptedException e) {
				Logger.debug("EventManager", "Failed to wait for storage", e);
			}
			return result.events != null ? result.events : new ArrayList<Event>();
		} else {
			throw new IllegalArgumentException("Count must be greater than 0");
		}
	}
}
