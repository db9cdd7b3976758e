/*
 * Dagger-generated factory that assembles a new RequestManager from six providers each time get is
 * called, holding no instance of its own.
 */
package lanrabex.request;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.EventBus;
import lanrabex.system.DeviceLock;
import lanrabex.system.ValueStorage;
import lanrabex.wiring.NotifyCore;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestManager;

@DaggerGenerated
public final class RequestExecutorFactory implements Factory<RequestManager> {
	public final Provider<NotifyCore> coreProvider;

	public final Provider<NetworkManager> networkManagerProvider;

	public final Provider<ValueStorage> storageProvider;

	public final Provider<EventBus> eventBusProvider;

	public final Provider<DeviceLock> lockProvider;

	public final Provider<RequestConverter> converterProvider;

	public RequestExecutorFactory(Provider<NotifyCore> coreProvider, Provider<NetworkManager> networkManagerProvider, Provider<ValueStorage> storageProvider, Provider<EventBus> eventBusProvider, Provider<DeviceLock> lockProvider, Provider<RequestConverter> converterProvider) {
		this.coreProvider = coreProvider;
		this.networkManagerProvider = networkManagerProvider;
		this.storageProvider = storageProvider;
		this.eventBusProvider = eventBusProvider;
		this.lockProvider = lockProvider;
		this.converterProvider = converterProvider;
	}

	@Override
	public final RequestManager get() {
		// Five dependencies are resolved right here. The converter is wrapped by DoubleCheck.lazy,
		// so its provider runs only when the manager first asks for it, and that result is then
		// reused.
		return new RequestManager(this.coreProvider.get(), this.networkManagerProvider.get(), this.storageProvider.get(), this.eventBusProvider.get(), this.lockProvider.get(), DoubleCheck.lazy(this.converterProvider));
	}
}
