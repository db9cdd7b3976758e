/*
 * Tests how PlatformManagerResolver picks one PlatformManager from a list. An empty list yields
 * its StubPlatformManager, and a single entry is returned whatever it reports. Exactly one
 * available manager wins. Otherwise the device manufacturer, then a fixed manager, then a fallback
 * named unknown decide.
 */
package lanrabex.wiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import ru.pelraro.lanrabex.api.PlatformManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformManagerResolverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a PlatformManager with java.lang.reflect.Proxy: getName and toString answer with the
     * given name, and isPlatformAvailable answers with the flag. Any other method returns null,
     * which throws NullPointerException for a primitive return type.
     */
    private static PlatformManager manager(String name, boolean available) {
        return (PlatformManager) Proxy.newProxyInstance(PlatformManager.class.getClassLoader(),
                new Class<?>[]{PlatformManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName": return name;
                        case "isPlatformAvailable": return available;
                        // toString gives the proxy a readable form in assertion failure messages.
                        case "toString": return name;
                        default: return null;
                    }
                });
    }

    @Test
    public void emptyListGivesStubAndSingleEntryIsTakenUnchecked() {
        assertTrue(PlatformManagerResolver.resolve(context, Collections.emptyList())
                instanceof PlatformManagerResolver.StubPlatformManager);
        final PlatformManager only = manager("firebase", false);
        // The single entry is chosen even though it reports itself unavailable.
        assertSame(only, PlatformManagerResolver.resolve(context, Collections.singletonList(only)));
    }

    @Test
    public void theOnlyAvailableManagerWins() {
        final PlatformManager available = manager("other", true);
        assertSame(available, PlatformManagerResolver.resolve(context,
                Arrays.asList(manager("huawei", false), available, manager("firebase", false))));
    }

    @Test
    public void withoutASingleAvailableOneHuaweiDeviceThenFirebaseThenStub() {
        final PlatformManager huawei = manager("huawei", false);
        final PlatformManager firebase = manager("firebase", false);
        ShadowBuild.setManufacturer("HUAWEI");
        // With the manufacturer set to HUAWEI, the first of two unavailable managers is chosen.
        // With another manufacturer, the second one is.
        assertSame(huawei, PlatformManagerResolver.resolve(context, Arrays.asList(huawei, firebase)));
        ShadowBuild.setManufacturer("Google");
        assertSame(firebase, PlatformManagerResolver.resolve(context, Arrays.asList(huawei, firebase)));
        // Two available managers are not a single available one, so neither is taken and the same
        // fallback as above applies.
        assertSame(firebase, PlatformManagerResolver.resolve(context,
                Arrays.asList(manager("a", true), manager("b", true), firebase)));
        // With none of the named managers in the list, the result reports the name unknown.
        assertEquals("unknown", PlatformManagerResolver.resolve(context,
                Arrays.asList(manager("a", false), manager("b", false))).getName());
    }
}
