/*
 * Handles the count query made after a successful upload while the immediate flag is set. With no
 * temporary events left it removes "events_has_immediate", which returns getUploadInterval to its
 * normal value. If events remain and the flag is still present, it posts a check-report message so
 * scheduleReport runs again on the 10-second interval. A failed query also removes the flag, so
 * failures cannot keep the short interval active.
 */
package lanrabex.component;

import androidx.annotation.NonNull;

import java.util.List;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.MessageBusUtils;
import lanrabex.utils.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Query collected events count
 */
public final class UnreportedCountListener implements EventsListener {

	public final EventManager eventManager;

	public UnreportedCountListener(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	@Override
	public final void onCompleted(long count, @NonNull List<Event> events) {
		Logger.info("EventManager", "Unreported events count: %s with immediate flag", count);
		if (count == 0) {
			eventManager.preferences.get().removeValue("events_has_immediate").commit();
		} else if (eventManager.preferences.get().getValue("events_has_immediate") != null) {
			eventManager.dispatcher.post(MessageBusUtils.createMessage(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
		}
	}

	@Override
	public final void onError(Exception e) {
		eventManager.preferences.get().removeValue("events_has_immediate").commit();
		Logger.debug("EventManager", "Failed to query events count", e);
	}
}
