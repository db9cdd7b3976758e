package ru.pelraro.notify.core.api;

/**
 * Слушатель push-сообщений, задаваемый приложением.
 */
public interface NotifyPushListener {
}
