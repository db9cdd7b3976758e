package lanrabex.tracking;

import java.util.Map;

/**
 * The names under which screens (by class) are tracked, and the entry that uses them now.
 */
public final class TrackingNames {

    public volatile Map<Class, String> nameMap;
    public volatile TrackingNameEntry entry;
}
