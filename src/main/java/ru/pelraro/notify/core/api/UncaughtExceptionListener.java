package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Слушатель необработанных исключений lanrabex; поток может быть null.
 */
public interface UncaughtExceptionListener {

    void uncaughtException(@Nullable Thread thread, @NonNull Throwable throwable);
}
