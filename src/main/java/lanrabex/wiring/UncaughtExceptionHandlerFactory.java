/*
 * Dagger factory supplying the crash handler kept on the module as the uncaught-exception handler
 * binding; a null field makes get throw rather than inject null.
 */
package lanrabex.wiring;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class UncaughtExceptionHandlerFactory implements Factory<Thread.UncaughtExceptionHandler> {
  public final NotifyModule module;

  public UncaughtExceptionHandlerFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public Thread.UncaughtExceptionHandler get() {
    return Preconditions.checkNotNullFromProvides(module.crashHandler);
  }
}
