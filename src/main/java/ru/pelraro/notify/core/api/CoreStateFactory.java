/*
 * Dagger provider that hands out the state object of the module it was given;
 * checkNotNullFromProvides throws if that state is null.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class CoreStateFactory implements Factory<NotifyModule.CoreState> {
  public final NotifyModule module;

  public CoreStateFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public final NotifyModule.CoreState get() {
    return Preconditions.checkNotNullFromProvides(module.state);
  }
}
