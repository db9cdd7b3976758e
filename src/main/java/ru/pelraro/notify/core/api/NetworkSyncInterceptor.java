package ru.pelraro.notify.core.api;

/**
 * Перехватчик сетевой синхронизации, задаваемый приложением.
 */
public interface NetworkSyncInterceptor {
}
