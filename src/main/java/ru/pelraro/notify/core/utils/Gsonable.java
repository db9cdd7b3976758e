package ru.pelraro.notify.core.utils;

/**
 * Marks a plain data class that is written to and read from JSON with Gson as it is.
 */
public interface Gsonable {
}
