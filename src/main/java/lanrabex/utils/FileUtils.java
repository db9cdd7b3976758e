package lanrabex.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Files of the library.
 */
public final class FileUtils {

    /**
     * The library's folder in the app's private files, created when missing.
     */
    @NonNull
    public static File getStorageDir(@NonNull Context context) {
        final File dir = new File(context.getFilesDir(), "lanrabex");
        dir.mkdirs();
        return dir;
    }
}
