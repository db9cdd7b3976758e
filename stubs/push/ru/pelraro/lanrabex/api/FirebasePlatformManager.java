// Stand-in for the firebase push platform (a sign-in/messaging service that is not rebuilt here):
// loaded by name like the real manager, always available, it makes a token from the sender id and
// a random part kept for this installation. Used by the tests and the example only.
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

public final class FirebasePlatformManager implements PlatformManager {

    public static FirebasePlatformManager getInstance() {
        return new FirebasePlatformManager();
    }

    @Override
    public boolean isPlatformAvailable(@NonNull Context context) {
        return true;
    }

    @Override
    public void enable(@NonNull Context context) {
    }

    @Override
    public void getToken(@NonNull Context context, @NonNull String senderId,
                         @NonNull OnResultListener<String> onResultListener) {
        final SharedPreferences preferences = context.getSharedPreferences("platform_stub", Context.MODE_PRIVATE);
        String installPart = preferences.getString("install", null);
        if (installPart == null) {
            installPart = UUID.randomUUID().toString();
            preferences.edit().putString("install", installPart).commit();
        }
        onResultListener.onResult(senderId + ":" + installPart);
    }

    @Override
    public void deleteToken(@NonNull Context context) {
        context.getSharedPreferences("platform_stub", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Nullable
    @Override
    public String getStatus(@NonNull Context context) {
        return "available";
    }

    @Nullable
    @Override
    public String getId(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public String getAdvertisingId(@NonNull Context context) {
        return null;
    }

    @NonNull
    @Override
    public String getName() {
        return "firebase";
    }

    @NonNull
    @Override
    public PlatformInstallReferrerClient getInstallReferrerClient() {
        return (context, listener) -> listener.onResult(null);
    }
}
