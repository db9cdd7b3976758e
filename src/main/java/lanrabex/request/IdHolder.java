/*
 * Holds one string identifier in a final field.
 */
package lanrabex.request;

/**
 * Обертка над строкой-идентификатором
 */
public final class IdHolder {
	public final String id;

	public IdHolder(String id) {
		this.id = id;
	}
}
