/*
 * Empty Dagger module listed by the component; it contributes no bindings.
 */
package lanrabex.wiring;

import dagger.Module;

@Module
public abstract class CoreModule {

}
