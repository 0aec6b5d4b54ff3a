/*
 * Opens InHostPanel on a plain Activity and checks it through its texts and clicks. setUp gives
 * HookPrefs the activity as context and marks ad.gate and purify.pendant mounted in HookRegistry,
 * which feeds the supported count the AD group shows.
 */
package dev.obvotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import hosts.HostRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    private Activity a;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        HookPrefs.attachContext(a);
        HookRegistry.mounted("ad.gate");
        HookRegistry.mounted("purify.pendant");
    }

    private static View decor(Dialog d) {
        return d.getWindow().getDecorView();
    }

    @Test
    public void panelShowsGroupsWritesSwitchesAndOpensDetailAndApp() {
        Dialog d = InHostPanel.show(a);
        String texts = HostRuntime.texts(decor(d));
        // Each group header is its title and description joined by " · ".
        for (UiSchema.Group g : UiSchema.GROUPS) assertTrue(g.title, texts.contains(g.title + " · " + g.desc));
        // The AD group shows how many of its items HookRegistry reports available, out of 8.
        assertTrue(texts, texts.contains("支持 " + UiSchema.supportedCount(UiSchema.AD, HookRegistry::available) + "/8"));

        UiSchema.Item pendant = UiSchema.PURIFY.items[0];
        // Item rows show title and description in one TextView, so the click text joins them with
        // "\n".
        HostStart.click(decor(d), pendant.title + "\n" + pendant.desc);
        // One item can carry several keys: switching the pendant off turns off purify.pendant and
        // purify.pendantTips together.
        assertFalse(HookPrefs.isOn("purify.pendant"));
        assertFalse(HookPrefs.isOn("purify.pendantTips"));
        assertTrue(HostRuntime.texts(decor(d)).contains("修改后重启应用生效"));

        UiSchema.Item tab = UiSchema.TABS.items[1];
        HostStart.click(decor(d), tab.title + "\n" + tab.desc);
        assertTrue(HookPrefs.hiddenTabs.contains("剧场"));

        HostStart.click(decor(d), "效果详情");
        String detail = HostRuntime.texts(decor(ShadowDialog.getLatestDialog()));
        // The detail lists each key of Constants.ALL_CAP_KEYS in brackets, and "复制" puts that text
        // on the clipboard.
        for (String k : Constants.ALL_CAP_KEYS) assertTrue(k, detail.contains("[" + k + "]"));
        HostStart.click(decor(ShadowDialog.getLatestDialog()), "复制");
        assertTrue(a.getSystemService(android.content.ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString().contains("[entry]"));

        HostStart.click(decor(d), "打开模块");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Constants.SETTINGS_CLASS, started.getComponent().getClassName());
    }

    @Test
    public void groupButtonSwitchesWholeGroup() {
        Dialog d = InHostPanel.show(a);
        // Group buttons touch only their own group: every AD item's first key goes off while
        // purify.mine in another group stays on.
        assertTrue(HostStart.click(decor(d), "全部关闭"));
        for (UiSchema.Item it : UiSchema.AD.items) assertFalse(it.keys[0], HookPrefs.isOn(it.keys[0]));
        assertTrue(HookPrefs.isOn("purify.mine"));
        assertTrue(HostStart.click(decor(d), "全部开启"));
        for (UiSchema.Item it : UiSchema.AD.items) assertTrue(it.keys[0], HookPrefs.isOn(it.keys[0]));
    }
}
