package lanrabex.network;

import androidx.annotation.NonNull;

/**
 * The kind of network the device is connected to at a moment, NONE when there is none.
 */
public final class NetworkState {

    public enum Type { NONE, WIFI, MOBILE, OTHER }

    @NonNull
    public final Type type;

    public NetworkState(@NonNull Type type) {
        this.type = type;
    }
}
