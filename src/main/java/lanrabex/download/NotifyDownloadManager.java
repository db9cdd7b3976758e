package lanrabex.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import lanrabex.utils.Logger;
import lanrabex.wiring.Initializer;

/**
 * Fetches landing images over HTTP on the executor and hands them back on the main thread. The
 * landing screen gets it from NotificationApi.getNotifyDownloadManager().
 */
public final class NotifyDownloadManager implements Initializer {

    /** Called on the main thread with the image, or null when it could not be fetched. */
    public interface Callback {
        void onImageLoaded(@NonNull String url, @Nullable Bitmap bitmap);
    }

    public final Handler mainHandler;
    public final ExecutorService executor;

    public NotifyDownloadManager(@NonNull Context context, @NonNull ExecutorService executor) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.executor = executor;
    }

    @Override
    public void initialize() {
        // Nothing to prepare: images are fetched when the landing screen asks for them.
    }

    public void loadImage(@NonNull final String url, @NonNull final Callback callback) {
        executor.execute(() -> {
            final Bitmap bitmap = fetch(url);
            mainHandler.post(() -> callback.onImageLoaded(url, bitmap));
        });
    }

    @Nullable
    public static Bitmap fetch(@NonNull String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("NotifyDownloadManager", "Image %s answered %d", url, connection.getResponseCode());
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(stream);
            }
        } catch (Exception e) {
            Logger.error("NotifyDownloadManager", "Failed to fetch image %s", url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
