/*
 * Creates an empty marker file in the library's storage folder. The file's path is computed on the
 * first call and kept in a static field. checker holds the FlagChecker used to test flag files; by
 * default it tests whether the file exists.
 */
package lanrabex.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import lanrabex.utils.FileUtils;
import lanrabex.utils.Logger;

/**
 * The installation marker file, written once the core has started.
 */
public final class InstallationStore {

    public static volatile FlagChecker checker = FlagCheckers.defaultChecker;

    public static volatile File installationFile;

    public static void install(@NonNull Context context) {
        if (installationFile == null) {
            installationFile = new File(FileUtils.getStorageDir(context), "NOTIFY_INSTALLATION");
        }
        try {
            // createNewFile returns false without an error when the file already exists, so
            // repeated install calls leave the marker as it is.
            installationFile.createNewFile();
        } catch (IOException e) {
            Logger.error("InstallationStore", "Failed to write installation marker", e);
        }
    }
}
