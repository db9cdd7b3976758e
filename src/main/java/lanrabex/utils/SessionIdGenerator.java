package lanrabex.utils;

import java.util.UUID;

/**
 * Makes a new random session id.
 */
public final class SessionIdGenerator {

    public String generate() {
        return UUID.randomUUID().toString();
    }
}
