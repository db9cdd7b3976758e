/*
 * Checks how the push server id is resolved: from manifest meta-data, a string resource, or the
 * platform manager's id, and how getServerId caches the result. setMetaData replaces the
 * application's meta-data in Robolectric's package info, and the tests then call loadServerId,
 * which does not cache, on plain or wrapped contexts. The last test starts the factory and checks
 * that a single Firebase platform manager is loaded and shared.
 */
package ru.pelraro.notify.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.wiring.PlatformManagerFactory;
import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.TestSupport;
import ru.pelraro.lanrabex.api.FirebasePlatformManager;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.PlatformManager;

@RunWith(RobolectricTestRunner.class)
public class PushServerIdTest {

    /**
     * The manifest meta-data key that loadServerId reads.
     */
    private static final String KEY = "ru.pelraro.lanrabex.server_id";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Returns the bundle it installed, so later puts on it are visible to loadServerId without
     * setting it again.
     */
    private Bundle setMetaData(Bundle meta) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        return meta;
    }

    @Test
    public void serverIdComesFromManifestMetaDataAndIsCached() {
        // Clears the cached id so this test's meta-data is read.
        NotifyFacade.serverId = null;
        setMetaData(new Bundle()).putString(KEY, "server_id:from-manifest");
        // The "server_id:" prefix is stripped, so "server_id:from-manifest" gives "from-manifest".
        assertEquals("from-manifest", NotifyFacade.getServerId(app));
        setMetaData(new Bundle()).putString(KEY, "other");
        // The new meta-data is ignored because getServerId returns the value cached by the first
        // call.
        assertEquals("from-manifest", NotifyFacade.getServerId(app));
    }

    @Test
    public void metaDataPrefixAndMissingValues() {
        setMetaData(null);
        // No bundle, a missing key and an empty value all give "empty".
        assertEquals("empty", NotifyFacade.loadServerId(app));
        final Bundle meta = setMetaData(new Bundle());
        assertEquals("empty", NotifyFacade.loadServerId(app));
        meta.putString(KEY, "");
        assertEquals("empty", NotifyFacade.loadServerId(app));
        meta.putString(KEY, "plain");
        assertEquals("plain", NotifyFacade.loadServerId(app));
        meta.putString(KEY, "server_id:");
        // The prefix is stripped only when something follows it and only at the very start;
        // "server_id:" and "xserver_id:a" come back unchanged.
        assertEquals("server_id:", NotifyFacade.loadServerId(app));
        meta.putString(KEY, "xserver_id:a");
        assertEquals("xserver_id:a", NotifyFacade.loadServerId(app));
    }

    @Test
    public void platformIdThenResourceStringThenMetaData() {
        setMetaData(new Bundle()).putString(KEY, "server_id:meta");
        final Resources base = app.getResources();
        // A context whose resources return "res" for R.string.lanrabex_server_id, which must win
        // over the meta-data value.
        final Context withString = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.lanrabex_server_id ? "res" : super.getString(id);
                    }
                };
            }
        };
        assertEquals("res", NotifyFacade.loadServerId(withString));
        final AtomicReference<String> platformId = new AtomicReference<>("");
        // A proxy platform manager whose getId returns platformId and whose other methods return
        // null.
        NotifyFacade.getModule().platformManager = (PlatformManager) Proxy.newProxyInstance(
                PlatformManager.class.getClassLoader(), new Class<?>[]{PlatformManager.class},
                (proxy, method, args) -> method.getName().equals("getId") ? platformId.get() : null);
        // An empty platform id is passed over, so the resource string still wins.
        assertEquals("res", NotifyFacade.loadServerId(withString));
        platformId.set("platform");
        assertEquals("platform", NotifyFacade.loadServerId(withString));
    }

    @Test
    public void platformManagersAreLoadedByNameAndResolvedOnce() throws Exception {
        final AtomicReference<String> token = new AtomicReference<>();
        NotificationFactory.getInstance(app).getPushToken(token::set);
        TestSupport.await("push token", () -> token.get() != null);
        assertTrue(token.get().startsWith(TestSupport.SERVER_ID + ":"));
        final NotifyModule module = NotifyFacade.getModule();
        assertEquals(1, module.getPlatformManagers().size());
        // A new NotifyModule returns the same list, so the platform managers are loaded once and
        // shared.
        assertSame(module.getPlatformManagers(), new NotifyModule().getPlatformManagers());
        // The factory returns the module's existing manager instead of creating another.
        assertSame(module.platformManager, new PlatformManagerFactory(module).get());
        assertTrue(module.platformManager instanceof FirebasePlatformManager);
    }
}
