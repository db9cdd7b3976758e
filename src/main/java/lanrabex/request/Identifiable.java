package lanrabex.request;

/**
 * Интерфейс, позволяющий получить идентификатор
 */
public interface Identifiable {

	/**
	 * @return - строку-идентификатор
	 */
	String getId();
}
