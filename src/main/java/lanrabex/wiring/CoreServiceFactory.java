/*
 * Dagger factory that wraps the module's stored context in a ContextBoundService; each get call
 * builds a new instance, and the null check guards the provided value.
 */
package lanrabex.wiring;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lanrabex.component.ContextBoundService;
import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class CoreServiceFactory implements Factory<ContextBoundService> {
  public final NotifyModule module;

  public CoreServiceFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public ContextBoundService get() {
    return Preconditions.checkNotNullFromProvides(new ContextBoundService(module.state.context));
  }
}
