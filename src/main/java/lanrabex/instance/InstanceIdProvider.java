/*
 * Returns a random UUID stored under instance_id, creating and committing it on first use so later
 * calls read back the same value. getId is synchronized, so two first callers on one provider get
 * one id.
 */
package lanrabex.instance;

import androidx.annotation.NonNull;

import java.util.UUID;

import lanrabex.system.ValueStorage;

/**
 * Makes one random id for this installation and keeps it.
 */
public final class InstanceIdProvider {

    public final ValueStorage store;

    public InstanceIdProvider(@NonNull ValueStorage store) {
        this.store = store;
    }

    @NonNull
    public synchronized String getId() {
        String id = store.getValue("instance_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.putValue("instance_id", id).commit();
        }
        return id;
    }
}
