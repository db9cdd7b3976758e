package ru.pelraro.notify.core.api;

/**
 * Режим поддержания фоновой активности.
 */
public enum BackgroundAwakeMode {
    DEFAULT
}
