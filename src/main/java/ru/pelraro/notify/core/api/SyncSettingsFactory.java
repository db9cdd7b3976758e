/*
 * Dagger provider that returns the module's delivery settings object, the same final instance on
 * every get; checkNotNullFromProvides throws if it is null.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class SyncSettingsFactory implements Factory<NotifyModule.SyncSettings> {
  public final NotifyModule module;

  public SyncSettingsFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public final NotifyModule.SyncSettings get() {
    return Preconditions.checkNotNullFromProvides(module.syncSettings);
  }
}
