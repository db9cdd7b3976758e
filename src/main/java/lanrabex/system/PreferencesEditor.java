/*
 * Copies every entry of a private SharedPreferences file, as strings, into an in-memory map when
 * constructed. Reads and writes touch only that map, under the object's lock, and commit replaces
 * the file's contents with the map. A non-string preference becomes its String.valueOf text, so a
 * stored int 5 reads back as "5" and is written as a string on the next commit.
 */
package lanrabex.system;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * ValueStorage over one SharedPreferences file. Values are kept in memory and the whole set is
 * written by commit.
 */
public class PreferencesEditor implements ValueStorage {

    public final SharedPreferences preferences;
    public final Map<String, String> values = new HashMap<>();

    public PreferencesEditor(@NonNull Context context, @NonNull String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    @Nullable
    @Override
    public synchronized String getValue(@NonNull String key) {
        return values.get(key);
    }

    @Nullable
    @Override
    public synchronized Long getLongValue(@NonNull String key, @Nullable Long defaultValue) {
        final String value = values.get(key);
        // A value that is not a number, such as "abc", gives defaultValue instead of throwing.
        try {
            return value == null ? defaultValue : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @NonNull
    @Override
    public ValueStorage putValue(@NonNull String key, long value) {
        return putValue(key, String.valueOf(value));
    }

    @NonNull
    @Override
    public synchronized ValueStorage putValue(@NonNull String key, @Nullable String value) {
        // Null removes the key, so putValue(key, null) acts like removeValue.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    @NonNull
    @Override
    public synchronized ValueStorage removeValue(@NonNull String key) {
        values.remove(key);
        return this;
    }

    @Override
    public synchronized void commit() {
        // clear() before the puts makes the file match the map exactly, so keys removed in memory
        // are also removed from the file.
        final SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // Editor.commit writes synchronously, so the caller blocks, holding the lock, until the
        // file is written.
        editor.commit();
    }

    public void commitSync() {
        commit();
    }
}
