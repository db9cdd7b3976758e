package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Sets properties of the app's user.
 */
public interface UserPropertyApi {

    /**
     * Hears whether the properties were taken.
     */
    interface OnResultListener {
        void onSuccess();

        void onFailure(@NonNull Exception error);
    }

    void setUserProperty(@NonNull UserProperty userProperty, @NonNull OnResultListener listener);

    void setUserProperty(@NonNull List<UserProperty> userProperties, @NonNull OnResultListener listener);
}
