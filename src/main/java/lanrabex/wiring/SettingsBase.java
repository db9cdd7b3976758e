/*
 * Base for settings classes that write into a ValueStorage, storing booleans as the integers 1 and
 * 0.
 */
package lanrabex.wiring;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.system.ValueStorage;

public abstract class SettingsBase {


    public final ValueStorage store;

    public SettingsBase(@NonNull ValueStorage store) {
        this.store = store;
    }

    public final void putBoolean(@NonNull String key, @Nullable Boolean value) {
        // A null value writes nothing, leaving any earlier stored value in place.
        if (value == null) {
            return;
        }
        store.putValue(key, value ? 1 : 0);
    }
}
