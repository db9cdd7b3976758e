/*
 * Chooses one platform manager from a candidate list and can load a manager class by name through
 * reflection. resolve short-circuits on zero or one candidate; otherwise it probes each
 * candidate's availability on the device, and a single available one wins, then the manager whose
 * name matches the device manufacturer, then the default-named one, and finally a stub whose
 * methods do nothing. load calls a static getInstance on the named class and returns null when
 * reflection fails.
 */
package lanrabex.wiring;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import lanrabex.utils.Logger;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.service.IdException;

public final class PlatformManagerResolver {

    @NonNull
    public static PlatformManager resolve(@NonNull Context context,
                                          @NonNull List<PlatformManager> managers) {
        // An empty list gives a stub, not null, so callers can use the result without a null
        // check.
        if (managers.isEmpty()) {
            Logger.warn("PlatformManagerResolver", "Managers is empty. Return stub");
            return new PlatformManagerResolver.StubPlatformManager();
        } else if (managers.size() == 1) {
            // With exactly one candidate it is returned without calling isPlatformAvailable, so it
            // may be unavailable on this device.
            Logger.debug("PlatformManagerResolver",
                    "There is only one manager with type = " + managers.get(0).getName());
            return managers.get(0);
        }
        // Filled in during the loop for the fallback rules after it; if several candidates share a
        // name, the last one seen is kept.
        PlatformManager huaweiManager = null;
        PlatformManager defaultManager = null;
        Logger.debug("PlatformManagerResolver",
                "Managers count " + managers.size());
        List<PlatformManager> availableManagers = new ArrayList<>();
        for (PlatformManager manager : managers) {
            if ("huawei".equals(manager.getName())) {
                huaweiManager = manager;
            } else if ("firebase".equals(manager.getName())) {
                defaultManager = manager;
            }
            Logger.debug("PlatformManagerResolver",
                    "Check manager " + manager.getName());
            // Availability is checked for every candidate, including the ones matched by name
            // above.
            if (manager.isPlatformAvailable(context)) {
                Logger.debug("PlatformManagerResolver",
                        "Manager is available with type = " + manager.getName());
                availableManagers.add(manager);
            }
        }
        // Example: of three candidates where only one reports available, that one is returned
        // whatever its name; with zero or two or more available, the name-based fallbacks below
        // apply and ignore availability.
        if (availableManagers.size() == 1) {
            return availableManagers.get(0);
        }
        // The manufacturer comparison ignores case, while the manager-name matches in the loop are
        // case-sensitive.
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei") && huaweiManager != null) {
            Logger.debug("PlatformManagerResolver",
                    "This is huawei device. Return manager " + huaweiManager.getName());
            return huaweiManager;
        }
        if (defaultManager != null) {
            Logger.debug("PlatformManagerResolver",
                    "Return default " + defaultManager.getName());
            return defaultManager;
        }
        Logger.warn("PlatformManagerResolver",
                "No default manager. Return stub");
        // Reached when no candidate has the default name and the manufacturer rule did not apply.
        return new PlatformManagerResolver.StubPlatformManager();
    }

    /**
     * Expects a public static no-argument getInstance on the class; the cast is outside the caught
     * exceptions, so a result of another type throws ClassCastException.
     */
    @Nullable
    public static PlatformManager load(@NonNull String managerClassName) {
        try {
            Class<?> managerClass = Class.forName(managerClassName);
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            return (PlatformManager) manager;
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            // Reflection failures are logged and reported as null, so callers must check the
            // result.
            e.printStackTrace();
            Logger.debug("PlatformManagerResolver",
                    "Get " + managerClassName + " failed", e);
            return null;
        }
    }
    /**
     * Fallback manager: reports the platform unavailable, returns null for status and ids, leaves
     * token result listeners uncalled, and names itself unknown.
     */
    public static final class StubPlatformManager implements PlatformManager {

        @Override
        public boolean isPlatformAvailable(@NonNull Context context) {
            return false;
        }

        @Override
        public void enable(@NonNull Context context) {

        }

        @Override
        public void getToken(@NonNull Context context, @NonNull String senderId,
                             @NonNull OnResultListener<String> onResultListener) {

        }

        @Override
        public void deleteToken(@NonNull Context context) throws IdException {

        }

        @Nullable
        @Override
        public String getStatus(@NonNull Context context) {
            return null;
        }

        @Nullable
        @Override
        public String getId(@NonNull Context context) {
            return null;
        }

        @Nullable
        @Override
        public String getAdvertisingId(@NonNull Context context) throws IOException {
            return null;
        }

        @NonNull
        @Override
        public String getName() {
            return "unknown";
        }

        @NonNull
        @Override
        public PlatformInstallReferrerClient getInstallReferrerClient() {
            // The returned client ignores its arguments, so no referrer result ever reaches its
            // listener.
            return (context, onResultListener) -> {
            };
        }
    }

    public static ArrayList<PlatformManager> managers;
}
