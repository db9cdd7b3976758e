package ru.pelraro.notify.core.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lanrabex.network.NetworkState;
import lanrabex.network.NetworkStateResolver;
import lanrabex.utils.Logger;
import lanrabex.wiring.Initializer;

import ru.pelraro.notify.core.utils.network.NetworkStateWorker;

/**
 * Sends HTTP requests with JSON bodies. When there is no network it says so and starts a
 * NetworkStateWorker, which posts NETWORK_STATE_CHANGED once a network is back.
 */
public final class NetworkManager implements Initializer {

    public static final int TIMEOUT_MS = 30000;

    /**
     * A request could not be sent because the device has no network.
     */
    public static final class NoNetworkException extends IOException {
        public NoNetworkException() {
            super("No network");
        }
    }

    /**
     * An HTTP answer: status code and body (null when there was none).
     */
    public static final class HttpResult {
        public final int code;
        @Nullable
        public final String body;

        public HttpResult(int code, @Nullable String body) {
            this.code = code;
            this.body = body;
        }
    }

    public final Context context;

    /**
     * System.nanoTime at which a NetworkStateWorker was last started, null before any.
     */
    @Nullable
    public Long workerStartedAt;

    public NetworkManager(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void initialize() {
        Logger.info("NetworkManager", "Network on start: %s", NetworkStateResolver.getCurrentState(context).type);
    }

    /**
     * Posts the body (GET when it is null) and reads the answer, also of an HTTP error.
     *
     * @throws NoNetworkException when the device has no network
     * @throws MalformedURLException when the URL is not an HTTP one
     * @throws IOException when the server cannot be reached
     */
    @NonNull
    public HttpResult send(@NonNull String url, @Nullable String body) throws IOException {
        if (NetworkStateResolver.getCurrentState(context).type == NetworkState.Type.NONE) {
            waitForNetwork();
            throw new NoNetworkException();
        }
        final URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an HTTP URL: " + url);
        }
        final HttpURLConnection connection = (HttpURLConnection) opened;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            final int code = connection.getResponseCode();
            final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            Logger.debug("NetworkManager", "%s answered %d", url, code);
            return new HttpResult(code, in == null ? null : read(in));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Starts a NetworkStateWorker, at most once in its timeout, so many waiting requests share one.
     */
    public synchronized void waitForNetwork() {
        final long now = System.nanoTime();
        if (workerStartedAt != null
                && TimeUnit.NANOSECONDS.toSeconds(now - workerStartedAt) < NetworkStateWorker.timeoutSeconds) {
            return;
        }
        workerStartedAt = now;
        Logger.info("NetworkManager", "No network, wait for it");
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NetworkStateWorker.class).build());
    }

    @NonNull
    public static String read(@NonNull InputStream in) throws IOException {
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
