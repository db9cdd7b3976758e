package lanrabex.utils;

/**
 * A store of the host's configuration; no store is bound in this version.
 */
public interface ConfigStore {
}
