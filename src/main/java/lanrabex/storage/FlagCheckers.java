package lanrabex.storage;

/**
 * Flag checkers: a flag is set when its file exists.
 */
public final class FlagCheckers {

    public static final FlagChecker defaultChecker = file -> file.exists();
}
