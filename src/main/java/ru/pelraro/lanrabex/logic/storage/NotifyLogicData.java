/*
 * Holds one message's handling record: the key and the message are fixed when the object is built,
 * while the state is the only part that changes afterwards and is replaced as a whole through
 * setState.
 */
package ru.pelraro.lanrabex.logic.storage;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

/**
 * What the logic of one message keeps: its key, the push and the current state.
 */
public final class NotifyLogicData {

    public final String key;
    public final NotifyGcmMessage message;
    /**
     * Volatile, so a state set on one thread is seen by getState on any other thread without a
     * lock.
     */
    public volatile NotifyLogicStateEnum state;

    public NotifyLogicData(@NonNull String key, @NonNull NotifyGcmMessage message, @NonNull NotifyLogicStateEnum state) {
        this.key = key;
        this.message = message;
        this.state = state;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public NotifyGcmMessage getMessage() {
        return message;
    }

    @NonNull
    public NotifyLogicStateEnum getState() {
        return state;
    }

    public void setState(@NonNull NotifyLogicStateEnum state) {
        this.state = state;
    }
}
