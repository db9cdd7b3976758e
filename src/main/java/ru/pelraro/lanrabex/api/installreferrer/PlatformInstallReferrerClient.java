package ru.pelraro.lanrabex.api.installreferrer;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.PlatformManager;

/**
 * Reads the install referrer of the app from a push platform.
 */
public interface PlatformInstallReferrerClient {

    void getInstallReferrer(@NonNull Context context,
                            @NonNull PlatformManager.OnResultListener<String> onResultListener);
}
