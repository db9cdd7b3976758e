/*
 * On initialize, asks whichever PlatformManager the provider yields for a push token, passing the
 * server id from NotifyFacade as sender. It stores the value delivered to the callback in a
 * volatile field, which getRegistrationId reads.
 */
package lanrabex.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.inject.Provider;

import lanrabex.utils.Logger;
import lanrabex.wiring.Initializer;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * Asks the resolved push platform for a token, with the server id as sender, and keeps it.
 */
public final class PushTokenManager implements Initializer {

    public final Context context;
    public final Provider<PlatformManager> platformManager;
    /**
     * Volatile so that a token written by whichever thread runs the callback is seen by readers on
     * other threads.
     */
    public volatile String token;

    public PushTokenManager(@NonNull Context context, @NonNull Provider<PlatformManager> platformManager) {
        this.context = context;
        this.platformManager = platformManager;
    }

    @Override
    public void initialize() {
        final PlatformManager manager = platformManager.get();
        Logger.info("PushTokenManager", "request token from %s", manager.getName());
        // The token arrives only through this callback; until it has run, getRegistrationId
        // returns null.
        manager.getToken(context, NotifyFacade.getServerId(context), result -> token = result);
    }

    @Nullable
    public String getRegistrationId() {
        return token;
    }
}
