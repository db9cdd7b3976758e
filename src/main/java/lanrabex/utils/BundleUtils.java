/*
 * Formats a bundle as {key=value, ...} for log lines, or as "null" when there is no bundle.
 */
package lanrabex.utils;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Text forms of bundles for the log.
 */
public final class BundleUtils {

    public static String describe(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length above 1 means an entry already follows the opening brace, so separators go
            // only between entries.
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
