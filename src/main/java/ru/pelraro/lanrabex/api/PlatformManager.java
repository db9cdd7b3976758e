package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.service.IdException;

/**
 * A push platform (such as firebase or huawei) that gives the app its push token.
 */
public interface PlatformManager {

    /**
     * Receives the result of an asynchronous platform call.
     */
    interface OnResultListener<T> {
        void onResult(@Nullable T result);
    }

    boolean isPlatformAvailable(@NonNull Context context);

    void enable(@NonNull Context context);

    void getToken(@NonNull Context context, @NonNull String senderId,
                  @NonNull OnResultListener<String> onResultListener);

    void deleteToken(@NonNull Context context) throws IdException;

    @Nullable
    String getStatus(@NonNull Context context);

    @Nullable
    String getId(@NonNull Context context);

    @Nullable
    String getAdvertisingId(@NonNull Context context) throws IOException;

    @NonNull
    String getName();

    @NonNull
    PlatformInstallReferrerClient getInstallReferrerClient();
}
