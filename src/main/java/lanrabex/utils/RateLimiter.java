package lanrabex.utils;

import java.util.concurrent.TimeUnit;

/**
 * A token bucket that lets at most 100 events through at once and refills one every 10 ms, so a
 * steady flow is held to 100 events per second while a short burst of up to 100 still passes.
 */
public final class RateLimiter {

    public static final long PERMITS = 100;
    public static final long NANOS_PER_PERMIT = TimeUnit.SECONDS.toNanos(1) / PERMITS;

    private long available = PERMITS;
    private long refilledAt = System.nanoTime();

    /**
     * Takes a token if one is left; false means the event should be dropped.
     */
    public synchronized boolean tryAcquire() {
        final long refill = (System.nanoTime() - refilledAt) / NANOS_PER_PERMIT;
        if (refill > 0) {
            available = Math.min(PERMITS, available + refill);
            refilledAt += refill * NANOS_PER_PERMIT;
        }
        if (available == 0) {
            return false;
        }
        available--;
        return true;
    }
}
