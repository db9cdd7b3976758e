/*
 * Maps the active network reported by the Android ConnectivityManager onto a NetworkState. A
 * missing manager gives OTHER, a missing or unconnected network gives NONE, and the network's type
 * picks WIFI, MOBILE or OTHER.
 */
package lanrabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * Reads the current network state from the ConnectivityManager.
 */
public final class NetworkStateResolver {

    /**
     * Without a ConnectivityManager the state is unknown and reported as OTHER, so requests are
     * still tried.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static NetworkState getCurrentState(@NonNull Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return new NetworkState(NetworkState.Type.OTHER);
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as NONE, the same as having no
        // network at all.
        if (info == null || !info.isConnected()) {
            return new NetworkState(NetworkState.Type.NONE);
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return new NetworkState(NetworkState.Type.WIFI);
            case ConnectivityManager.TYPE_MOBILE:
                return new NetworkState(NetworkState.Type.MOBILE);
            // Any other transport, such as Ethernet or VPN, is reported as OTHER, so it still
            // counts as connected.
            default:
                return new NetworkState(NetworkState.Type.OTHER);
        }
    }
}
