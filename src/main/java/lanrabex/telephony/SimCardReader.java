package lanrabex.telephony;

/**
 * The SIM card reader held by the core; nothing reads the SIM card in this version.
 */
public final class SimCardReader {
}
