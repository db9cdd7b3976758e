package lanrabex.wiring;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class PlatformManagerFactory implements Factory<PlatformManager> {
  public final NotifyModule module;

  public PlatformManagerFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public PlatformManager get() {
    // The resolved manager is cached on the module
    if (module.platformManager == null) {
      // Resolution runs only while the field is null; the resolver's empty and no-default cases
      // return a stub rather than null, so those results are cached too.
      module.platformManager = PlatformManagerResolver.resolve(module.state.context,
          module.getPlatformManagers());
    }
    return Preconditions.checkNotNullFromProvides(module.platformManager);
  }
}
