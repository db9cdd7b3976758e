package lanrabex.system;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake for an owner until the owner releases it, or until its timeout.
 */
public final class DeviceLock {

    public final Context context;
    public final Map<Object, PowerManager.WakeLock> locks = new HashMap<>();

    public DeviceLock(@NonNull Context context) {
        this.context = context;
    }

    /**
     * A timed lock ends by itself after timeoutMs; an owner holds at most one lock.
     */
    public synchronized void acquireLock(@NonNull Object owner, boolean timed, long timeoutMs) {
        if (locks.containsKey(owner)) {
            return;
        }
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "lanrabex:" + owner.getClass().getSimpleName());
        lock.setReferenceCounted(false);
        if (timed) {
            lock.acquire(timeoutMs);
        } else {
            lock.acquire();
        }
        locks.put(owner, lock);
    }

    public synchronized void releaseLock(@NonNull Object owner) {
        final PowerManager.WakeLock lock = locks.remove(owner);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
