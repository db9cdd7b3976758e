/*
 * Passes the result of an asynchronous storage query back to the thread blocked in
 * queryTemporaryEventsSync. onCompleted stores the events in the shared QueryResult before it
 * counts down the latch, so the waiting thread sees them. onError only counts down, which leaves
 * events null, and the caller then returns an empty list.
 */
package lanrabex.component;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import lanrabex.logging.ErrorReporter;
import lanrabex.utils.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class StorageQueryListener implements EventsListener {
	public final CountDownLatch latch;
	public final EventManager.QueryResult result;

	public StorageQueryListener(EventManager.QueryResult result, CountDownLatch latch) {
		this.result = result;
		this.latch = latch;
	}

	@Override
	public final void onCompleted(long count, @NonNull List<Event> events) {
		this.result.events = events;
		Logger.debug("EventManager", "Storage request completed (count = %d)", events.size());
		latch.countDown();
	}

	@Override
	public final void onError(Exception e) {
		latch.countDown();
		ErrorReporter.report("EventManager", "Storage request failed", e);
	}
}
