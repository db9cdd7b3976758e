package ru.pelraro.lanrabex.logic.state;

/**
 * States of one notification's logic. A message starts LANDED (its landing is open) and ends
 * COMPLETED.
 */
public enum NotifyLogicStateEnum {
    LANDED,
    COMPLETED
}
