/*
 * Dagger factory for the config store binding that always returns null, so every injection point
 * for it must accept a nullable value.
 */
package lanrabex.wiring;

import androidx.annotation.Nullable;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import lanrabex.utils.ConfigStore;
import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class NullProviderFactory implements Factory<ConfigStore> {
  public final NotifyModule module;

  public NullProviderFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  @Nullable
  public ConfigStore get() {
    return null;
  }
}
