/*
 * Dagger factory that collects the install referrer client of every platform manager the module
 * reports, keeping the managers' order.
 */
package lanrabex.wiring;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.notify.core.api.NotifyModule;

@DaggerGenerated
public final class InstallReferrerClientsFactory implements Factory<List<PlatformInstallReferrerClient>> {
  public final NotifyModule module;

  public InstallReferrerClientsFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public List<PlatformInstallReferrerClient> get() {
    List<PlatformManager> managers = module.getPlatformManagers();
    // Presized to the manager count; an empty manager list yields an empty list, which still
    // passes the null check below.
    List<PlatformInstallReferrerClient> clients = new ArrayList<>(managers.size());
    for (PlatformManager manager : managers) {
      clients.add(manager.getInstallReferrerClient());
    }
    return Preconditions.checkNotNullFromProvides(clients);
  }
}
