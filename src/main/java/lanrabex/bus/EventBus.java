package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core's message bus: posted messages run on the core worker, which hands each one to the
 * handlers registered for its type, in registration order.
 */
public final class EventBus implements MessageHandler {

    public final List<CopyOnWriteArrayList<MessageHandler>> handlers = new CopyOnWriteArrayList<>();

    public volatile MessageDispatcher dispatcher;

    public EventBus() {
        for (int i = 0; i < BusMessageType.values().length; i++) {
            handlers.add(new CopyOnWriteArrayList<MessageHandler>());
        }
    }

    public void register(@NonNull List<BusMessageType> types, @NonNull MessageHandler handler) {
        for (BusMessageType type : types) {
            handlers.get(type.ordinal()).addIfAbsent(handler);
        }
    }

    public void post(@NonNull Message message) {
        dispatcher.sendMessage(message);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        boolean handled = false;
        for (MessageHandler handler : handlers.get(message.what)) {
            handled |= handler.handleMessage(message);
        }
        return handled;
    }
}
