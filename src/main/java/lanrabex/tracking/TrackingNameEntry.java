package lanrabex.tracking;

import java.util.Map;

/**
 * A tracking entry with the name map it uses.
 */
public final class TrackingNameEntry {

    public volatile Map<Class, String> nameMap;
}
