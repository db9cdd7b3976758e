/*
 * Drives one notification message through its states. A switch request arrives on the bus as a
 * NOTIFY_STATE_SWITCH message carrying the data key and the target state. handleMessage checks the
 * key and takes the switching flag, and switchState then validates the move, releases the old
 * state object, builds the new one from logicFactory, stores the state in data and calls enter.
 * Whatever enter names next is posted back through the dispatcher as another switch request, not
 * applied in place. Any other bus message is wrapped and re-posted as a delayed message for the
 * current state to handle, and failures end in complete.
 */
package lanrabex.logic;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lanrabex.bus.BusMessageType;
import lanrabex.bus.DispatchTask;
import lanrabex.bus.EventBus;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageBusUtils;
import lanrabex.component.EventsCollector;
import lanrabex.factory.LogicStateFactory;
import lanrabex.logging.ErrorReporter;
import lanrabex.utils.Logger;
import lanrabex.wiring.NotifyCore;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.StateSwitchValidator;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.storage.eventsdb.Event;

public abstract class BaseNotifyLogic {
    public final LogicStateFactory logicFactory;

    /**
     * Null until the first switch runs. While it is null, switchState skips transition validation
     * and delayed messages are ignored, so handleMessage returns false for them.
     */
    @Nullable
    public NotifyStateBase currentState;

    public final NotifyLogicData data;

    /**
     * Supplies the dispatcher through which every follow-up switch and deferred message is posted,
     * so none of them run inside the current call.
     */
    @Inject
    public Lazy<NotifyCore> component;

    /**
     * Bus used only by complete to tell the manager that the data changed.
     */
    @Inject
    public Lazy<EventBus> handler;

    @Inject
    public Lazy<EventsCollector> statistics;

    /**
     * True while a switch request is being applied. handleMessage sets it with compareAndSet, so a
     * second switch arriving meanwhile is refused and the message is completed instead.
     */
    public final AtomicBoolean switching = new AtomicBoolean(false);

    public BaseNotifyLogic(LogicStateFactory logicFactory,
                           NotifyLogicData logicData,
                           NotifyApiComponent apiComponent) {
        this.currentState = null;
        this.logicFactory = logicFactory;
        this.data = logicData;
        // Fills the @Inject fields; component, handler and statistics are unusable before this
        // call.
        apiComponent.inject(this);
    }

    /**
     * Returns true when the message was consumed: any switch attempt, even a failed one; a delayed
     * message that leads to a new state; or any other message, which gets deferred. Returns false
     * for a switch whose key does not match this data, or a delayed message that changes nothing.
     */
    public final boolean handleMessage(@NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        BusMessageType action = MessageBusUtils.extractType(message, "BaseNotifyLogic");
        if (action == BusMessageType.NOTIFY_STATE_SWITCH) {
            final String messageId = MessageBusUtils.getArg(message, 0);
            // Switch requests are addressed by key, and one meant for another message is reported
            // and not applied. TextUtils.equals also treats two nulls as equal.
            if (!TextUtils.equals(data.getKey(), messageId)) {
                ErrorReporter.report("BaseNotifyLogic", "Invalid id for state switch", new RuntimeException());
                return false;
            }

            final NotifyLogicStateEnum state = MessageBusUtils.getArg(message, 1);
            // Fails only if another switch is already in progress; that message is then completed
            // rather than made to wait.
            if (!switching.compareAndSet(false, true)) {
                complete();
                ErrorReporter.report("BaseNotifyLogic", "Message already in switching state", new RuntimeException());
                return true;
            }

            // Any failure inside switchState ends the message by completing it. An invalid
            // transition is only reported, while other errors are also logged and counted as an
            // InitError statistics event.
            try {
                switchState(state);
            } catch (StateSwitchValidator.StateInvalidException invalidException) {
                complete();
                ErrorReporter.report("BaseNotifyLogic", invalidException, "Invalid state switching to %s", state);
            } catch (Exception internalError) {
                Logger.debug("BaseNotifyLogic", internalError, "Failed to set state %s (%s)",
                        currentState == null ? "null" : currentState.state, data.getMessage().getDescription());
                complete();
                ErrorReporter.report("BaseNotifyLogic", internalError, "Failed set state %s", state);
                statistics.get().collectEvent("NotifyMessageErrorType", "InitError",
                        null, data.getMessage().getStatisticsKey(), Event.FLAG_INTERNAL);
            } finally {
                // Clears the flag. Finding it already false means something reset it during the
                // switch, which is treated as a failure too.
                if (!switching.compareAndSet(true, false)) {
                    complete();
                    ErrorReporter.report("BaseNotifyLogic", "Someone has already switched state to false", new RuntimeException());
                }
            }

            return true;
        }

        // Second pass of a deferred message. The wrapped original sits in argument 1 and is
        // offered to the current state, which may name a next state.
        if (action == BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE) {
            Message delayedMessage = MessageBusUtils.getArg(message, 1);
            BusMessageType delayedAction = MessageBusUtils.extractType(delayedMessage, "BaseNotifyLogic");

            Logger.debug("BaseNotifyLogic", "Handle delay message %s", delayedAction);
            if (currentState != null) {
                NotifyLogicStateEnum nextState = currentState.handleDelayedMessage(delayedAction, delayedMessage);

                // A null next state, or one equal to the current state, means stay. Otherwise the
                // change is posted as a new switch request, so it passes through the key check and
                // the switching guard.
                if (nextState != null && nextState != currentState.state) {
                    Logger.debug("BaseNotifyLogic",
                            "An intention has occurred to change the state to %s from %s for %s (source: handleMessage)",
                            nextState, currentState.state, data.getKey());
                    MessageDispatcher dispatcher = component.get().getDispatcher();
                    dispatcher.post(new DispatchTask(dispatcher,
                            MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), nextState)));
                    return true;
                }
            }
        } else {
            Logger.debug("BaseNotifyLogic", "Delay message %s", action);

            // Re-post a copy of the message wrapped as a delayed message
            Message delayedMessage = Message.obtain();
            // Only what and obj are copied, so the posted message does not share the original
            // Message instance; other fields such as arg1 are not carried over.
            delayedMessage.what = message.what;
            delayedMessage.obj = message.obj;

            MessageDispatcher dispatcher = component.get().getDispatcher();
            dispatcher.post(new DispatchTask(dispatcher,
                    MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE, data.getKey(), delayedMessage)));
            return true;
        }
        // Reached when there is no current state, or when the delayed message leads to no change.
        return false;
    }

    /**
     * Posts a switch to the state stored in data instead of calling switchState, so the first
     * state is entered later on the dispatcher through the same guards. With currentState still
     * null, that switch is not checked against the rules.
     */
    public final void initialize() {
        Logger.info("BaseNotifyLogic", "Initialize message %s with state %s", data.getKey(), data.getState());
        MessageDispatcher dispatcher = component.get().getDispatcher();
        dispatcher.post(new DispatchTask(dispatcher,
                MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), data.getState())));
    }

    /**
     * Applies one transition synchronously. Callers other than handleMessage bypass the switching
     * guard and its error handling, so validation failures and factory or enter exceptions reach
     * them.
     */
    public final void switchState(@NonNull NotifyLogicStateEnum state) throws NotifyGcmMessage.IllegalContentException,
            StateSwitchValidator.StateInvalidException {
        // Switching to the state already held is a no-op, which also absorbs redundant switch
        // requests.
        if (currentState != null && state == currentState.state) {
            return;
        }

        final NotifyLogicStateEnum previousState = this.currentState == null ? null : this.currentState.state;

        if (this.currentState != null) {
            // Validate the transition against the switch rules
            if (previousState != null) {
                // RULES maps a target state to the states it may be entered from: moving from A to
                // B needs B's set to contain A. A target missing from the map is rejected.
                EnumSet<NotifyLogicStateEnum> allowedStates = StateSwitchValidator.RULES.get(state);
                if (allowedStates == null) {
                    throw new StateSwitchValidator.StateInvalidException(String.format(Locale.US,
                            "Not found state %s in rules", state));
                }
                if (!allowedStates.contains(previousState)) {
                    throw new StateSwitchValidator.StateInvalidException(String.format(Locale.US,
                            "Invalid state switching from %s to %s", previousState, state));
                }
            }
            // Release comes only after validation passes, so a rejected transition leaves the
            // current state untouched.
            this.currentState.release();
        }
        this.currentState = logicFactory.getLogicStateFromName(state, data);
        // The stored state follows the live one, so a later initialize posts this state.
        data.setState(state);

        statistics.get().collectEvent("NotifyMessageStateChanged", state.toString(),
                this.currentState.getStatisticsValue(), data.getMessage().getStatisticsKey(),
                this.currentState.getStatisticsCount());
        Logger.debug("BaseNotifyLogic", "Switch state for %s from %s to %s",
                data.getKey(), previousState, this.currentState.state);
        // enter receives the state being left (null on the first switch) and returns the state to
        // move on to.
        final NotifyLogicStateEnum nextState = this.currentState.enter(previousState);
        Lazy<EventBus> eventBus = this.currentState.eventBus;
        if (eventBus != null) {
            eventBus.get().post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                    this.currentState.data.getKey()));
        }
        // The result is compared with the state just left, not the one entered. If enter returns
        // its own state, for example B after a switch from A to B, a switch to B is still posted
        // and later dropped by the same-state check.
        if (nextState != previousState) {
            Logger.debug("BaseNotifyLogic",
                    "An intention has occurred to change the state to %s from %s for %s (source: init)",
                    nextState, previousState, data.getKey());
            MessageDispatcher dispatcher = component.get().getDispatcher();
            dispatcher.post(new DispatchTask(dispatcher,
                    MessageBusUtils.createMessage(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), nextState)));
        }
    }

    /**
     * Marks the message finished by storing COMPLETED in data and notifying the manager; the
     * current state object is neither released nor replaced. handleMessage calls this on every
     * failure path of a switch except a key mismatch.
     */
    public final void complete() {
        data.setState(NotifyLogicStateEnum.COMPLETED);
        handler.get().post(MessageBusUtils.createMessage(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
    }
}
