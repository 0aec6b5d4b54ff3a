/*
 * Robolectric tests of the module's rule helpers: legacy remote preferences read and copied into
 * the host config, hook ids mapped to capabilities, the hook registry's per-key state, status
 * encoding with the exact version check, and the settings schema. Each test calls static helpers
 * and checks their results with JUnit asserts.
 */
package dev.obvotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.github.libxposed.api.LocalFramework;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void legacyRemoteFileMigratesIntoEmptyHostConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file goes into the folder handed to LocalFramework, which opens remote files by name
        // under it, and is written before attach so it is there when HookPrefs is attached.
        File remote = new File(app.getFilesDir(), "remote");
        remote.mkdirs();
        try (FileWriter w = new FileWriter(new File(remote, HookPrefs.FILE))) {
            w.write("ad.feed=0\nshared.play.speed=0\ntabs_hidden=首页, 福利\n");
        }
        HookPrefs.attach(new LocalFramework(app, remote));
        // The context is attached after the framework; the readAll check below expects this step
        // to have copied ad.feed into the empty host config.
        HookPrefs.attachContext(app);
        assertFalse(HookPrefs.isOn("ad.feed"));
        assertFalse(HookPrefs.isOn("play.speed"));
        assertTrue(HookPrefs.hiddenTabs.contains("福利"));
        assertEquals("0", HostConfig.readAll(app).get("ad.feed"));
        // Of these names only splash_ad is expected to be blocked, and a null name gives false
        // rather than a throw.
        assertFalse(Constants.shouldBlock("recommend_video"));
        assertTrue(Constants.shouldBlock("splash_ad"));
        assertFalse(Constants.shouldBlock("listen_coin"));
        assertFalse(Constants.shouldBlock(null));
    }

    @Test
    public void hookIdsMapToCapabilities() {
        // Ids under obvotor.purify keep the rest as their capability, adgate and speed.play map to
        // other names, and an id without the obvotor. prefix gives null.
        assertEquals("purify.growth.cash", HookRegistry.capOfHookId("obvotor.purify.growth.cash"));
        assertEquals("purify.pendantTips", HookRegistry.capOfHookId("obvotor.purify.pendantTips"));
        assertEquals("ad.gate", HookRegistry.capOfHookId("obvotor.extra.adgate"));
        assertEquals("play.speed", HookRegistry.capOfHookId("obvotor.speed.play"));
        assertNull(HookRegistry.capOfHookId("extrapurify.mine.cell"));
    }

    @Test
    public void registryKeepsMountedOverSkipAndCountsHits() {
        // A skip after mounted leaves MOUNTED, and a mounted after hit leaves HIT, so neither
        // later call here moves a key back.
        HookRegistry.mounted("rules.a");
        HookRegistry.skip("rules.a", "late");
        assertEquals(HookRegistry.MOUNTED, HookRegistry.stateOf("rules.a"));
        HookRegistry.hit("rules.a");
        HookRegistry.mounted("rules.a");
        assertEquals(HookRegistry.HIT, HookRegistry.stateOf("rules.a"));
        HookRegistry.skip("rules.b", "");
        HookRegistry.skip("rules.b", "no class");
        assertEquals("no class", HookRegistry.reasonOf("rules.b"));
        assertFalse(HookRegistry.available("rules.b"));
    }

    @Test
    public void statusSurvivesEncodingAndCompatIsExact() {
        StatusStore.Host h = new StatusStore.Host();
        h.pkg = Constants.PKG_HONGGUO;
        h.version = "7.2.5.32";
        h.code = 72532;
        h.summary = "a\nb";
        h.keys.put("entry", new String[]{"skip", "no class", "0"});
        // The round trip keeps the code and the key triples, and the newline in the summary does
        // not come back as a newline.
        StatusStore.Host back = StatusStore.decode(StatusStore.encode(h));
        assertEquals(72532, back.code);
        assertEquals("no class", back.keys.get("entry")[1]);
        assertFalse(back.summary.contains("\n"));
        h.summary = "";
        assertEquals(Constants.PKG_HONGGUO, StatusStore.decode(StatusStore.encode(h)).pkg);
        // inCompat matches package and version together: the same version string fails for another
        // package.
        assertTrue(StatusStore.inCompat(Constants.PKG_HONGGUO, "7.2.5.32"));
        assertFalse(StatusStore.inCompat(Constants.PKG_MANJU, "7.2.5.32"));
        assertFalse(StatusStore.inCompat("other", "7.4.7.32"));
    }

    @Test
    public void schemaCountsItemsAndRegistersEveryKey() {
        assertEquals(2, UiSchema.supportedCount(UiSchema.DISPLAY, cap -> cap == null || cap.equals("play.speed")));
        assertTrue(UiSchema.unregisteredKeys().isEmpty());
        assertTrue(PerfStats.summary().length() > 0);
    }
}
