/*
 * Dagger factory that supplies the Android Context held in the module's state;
 * checkNotNullFromProvides throws if that context is null instead of injecting null.
 */
package lanrabex.wiring;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class ContextFactory implements Factory<Context> {
  public final NotifyModule module;

  public ContextFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNullFromProvides(module.state.context);
  }
}
