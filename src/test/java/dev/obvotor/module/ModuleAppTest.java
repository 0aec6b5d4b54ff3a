/*
 * Checks the module app side: connect() has LocalXposedService send to the module's XposedService
 * and idles one second, push() broadcasts a status for the manju host with a chosen token, and
 * each test reads results from SettingsActivity, StatusStore or the remote command preferences.
 * setUp ends any service still held by SettingsStore so each test starts unconnected.
 */
package dev.obvotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import dev.obvotor.module.ui.SettingsActivity;
import dev.obvotor.module.ui.SettingsStore;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;
import io.github.libxposed.service.LocalXposedService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.XposedServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class ModuleAppTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reporting the held service as dead lets SettingsStore drop it, so a test that never
        // connects sees no framework.
        if (SettingsStore.service() != null) XposedServiceRegistry.listener.onServiceDied(SettingsStore.service());
    }

    private LocalXposedService connect() {
        LocalXposedService service = new LocalXposedService(app);
        service.send(app, Constants.MODULE_PKG + ".XposedService");
        HostStart.idle(1);
        return service;
    }

    private void push(String token, String version) {
        StatusStore.Host h = new StatusStore.Host();
        h.pkg = Constants.PKG_MANJU;
        h.version = version;
        h.summary = "scope=shared";
        // The scan dialog shows the first part as the state ("hit") and the third as the hit count
        // ("命中 4").
        h.keys.put("ad.gate", new String[]{"hit", "", "4"});
        app.sendBroadcast(new Intent(StatusReceiver.ACTION).setPackage(Constants.MODULE_PKG)
                .putExtra(StatusReceiver.EXTRA_PKG, h.pkg).putExtra(StatusReceiver.EXTRA_BLOB, StatusStore.encode(h))
                .putExtra(StatusReceiver.EXTRA_TOKEN, token));
        HostStart.idle(1);
    }

    @Test
    public void mainScreenShowsStoredStatusAndItsControlsWork() {
        connect();
        push(StatusReceiver.TOKEN, "7.4.7.32");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String texts = HostRuntime.texts(a.getWindow().getDecorView());
        // The header carries the framework name and version the service reported at connect.
        assertTrue(texts, texts.contains("已连接 LocalFramework v100"));
        assertTrue(texts, texts.contains(Constants.PKG_MANJU + "  7.4.7.32 (0)  兼容"));

        HostStart.click(a.getWindow().getDecorView(), "详细日志");
        // Tapping the row writes "0" to "verbose" in the remote commands, the same value the host
        // reads at start.
        assertEquals("0", LocalFramework.remotePrefs(app, StatusStore.REMOTE_COMMANDS).getString("verbose", null));

        HostStart.click(a.getWindow().getDecorView(), "兼容性扫描");
        String scan = HostRuntime.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(scan, scan.contains(Constants.labelOf("ad.gate") + ": hit"));
        assertTrue(scan, scan.contains("命中 4"));
    }

    @Test
    public void clearCacheWithoutFrameworkStaysPending() {
        // No connect() here, so the confirmed clear can only be kept as pending and the page shows
        // the not-connected text.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        HostStart.click(a.getWindow().getDecorView(), "清除宿主缓存");
        HostStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(StatusStore.pendingClear(a));
        assertTrue(HostRuntime.texts(a.getWindow().getDecorView()).contains("框架未连接"));
    }

    @Test
    public void statusReceiverRefusesWrongToken() {
        // Stored status is wiped first, so the empty pkg shows the forged broadcast was refused
        // rather than left over.
        StatusStore.clearAll(app);
        push("forged", "1.0");
        assertEquals("", StatusStore.get(app, Constants.PKG_MANJU).pkg);
    }

    @Test
    public void serviceConnectionCarriesCommandsAndEndsOnDeath() {
        LocalXposedService service = connect();
        assertEquals("LocalFramework", SettingsStore.service().getFrameworkName());
        assertEquals("100", SettingsStore.service().getVersion());
        // setVerbose(false) reports true, and both the remote "verbose" value and the local flag
        // follow it.
        assertTrue(StatusStore.setVerbose(app, false));
        assertEquals("0", LocalFramework.remotePrefs(app, StatusStore.REMOTE_COMMANDS).getString("verbose", null));
        assertFalse(StatusStore.verboseEnabled(app));
        // kill ends the service; once its death is reported, the module app must no longer hold
        // it.
        service.kill();
        assertNull(SettingsStore.service());
    }

    @Test
    public void pendingClearIsSentWhenServiceBinds() {
        // The remote commands are emptied first, so the "1" checked below can only come from the
        // bind.
        LocalFramework.remotePrefs(app, StatusStore.REMOTE_COMMANDS).edit().clear().commit();
        StatusStore.setPendingClear(app, true);
        connect();
        assertEquals("1", LocalFramework.remotePrefs(app, StatusStore.REMOTE_COMMANDS).getString("clear", null));
        assertFalse(StatusStore.pendingClear(app));
    }
}
