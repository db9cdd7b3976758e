package lanrabex.system;

/**
 * The device location source held by the core; nothing reads a location in this version.
 */
public final class LocationProvider {
}
