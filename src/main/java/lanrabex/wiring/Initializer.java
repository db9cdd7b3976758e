/*
 * Contract with a single initialize method for setup work.
 */
package lanrabex.wiring;

public interface Initializer {

    void initialize();
}
