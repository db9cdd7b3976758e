package ru.pelraro.notify.core.api;

/**
 * Режим синхронизации сетевого подключения.
 */
public enum NetworkSyncMode {
    DEFAULT
}
