/*
 * Dagger factory exposing the rejection handler stored on the module; checkNotNullFromProvides
 * throws if that field is null, so the binding is never injected as null.
 */
package lanrabex.wiring;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.RejectedExecutionHandler;

import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class RejectedExecutionHandlerFactory implements Factory<RejectedExecutionHandler> {
  public final NotifyModule module;

  public RejectedExecutionHandlerFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public RejectedExecutionHandler get() {
    return Preconditions.checkNotNullFromProvides(module.rejectionHandler);
  }
}
