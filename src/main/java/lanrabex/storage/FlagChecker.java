package lanrabex.storage;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Tells whether a flag file is set.
 */
public interface FlagChecker {

    boolean check(@NonNull File file);
}
