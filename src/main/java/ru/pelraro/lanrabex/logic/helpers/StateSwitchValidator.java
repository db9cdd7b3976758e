package ru.pelraro.lanrabex.logic.helpers;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

/**
 * The allowed state switches: each target state maps to the states that may move into it. The
 * first state of a message is entered without a check.
 */
public final class StateSwitchValidator {

    /** Thrown for a switch the rules do not allow. */
    public static final class StateInvalidException extends Exception {
        public StateInvalidException(String message) {
            super(message);
        }
    }

    public static final Map<NotifyLogicStateEnum, EnumSet<NotifyLogicStateEnum>> RULES =
            new EnumMap<>(NotifyLogicStateEnum.class);

    static {
        RULES.put(NotifyLogicStateEnum.LANDED, EnumSet.noneOf(NotifyLogicStateEnum.class));
        RULES.put(NotifyLogicStateEnum.COMPLETED, EnumSet.of(NotifyLogicStateEnum.LANDED));
    }
}
