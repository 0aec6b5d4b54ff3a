/*
 * Starts the module in the host named by the host system property and prints each stage instead of
 * asserting: the settings page, the runOnce result, the page after four seconds, the playback
 * speed and whether the promo is still attached, the panel opened from the entry, the HookRegistry
 * snapshot and the status broadcast to the module app. Its static idle and click helpers are
 * shared by the other test classes in this package.
 */
package dev.obvotor.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ss.ttvideoengine.TTVideoEngine;

import hosts.HostRuntime;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The hook side's start (not a test; the test command skips it): the stand-in framework loads the
 * module into the stand-in host named by -Dhost (com.phoenix.read or com.kylin.read), which opens
 * its settings page and runs its floats, ad checks and playback once.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        // Falls back to Constants.PKG_HONGGUO when -Dhost is not given.
        String pkg = System.getProperty("host", Constants.PKG_HONGGUO);
        Application store = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "7.4.7.32";
        shadowOf(store.getPackageManager()).installPackage(pi);
        HostRuntime.start(store, pkg, new File(store.getFilesDir(), "remote"));
        Activity a = Robolectric.buildActivity(HostRuntime.settingsActivity(pkg)).setup().get();
        idle(1);
        System.out.println("== 设置页 ==\n" + HostRuntime.texts(a.getWindow().getDecorView()));
        TTVideoEngine engine = new TTVideoEngine();
        View promo = HostRuntime.promo(a, "立即领取");
        System.out.println("== 广告位 ==\n" + HostRuntime.runOnce(a, engine, promo));
        idle(4);
        System.out.println("== 运行后的页面 ==\n" + HostRuntime.texts(a.getWindow().getDecorView()));
        System.out.println("播放倍速 " + engine.speed + "，推广浮窗" + (promo.isAttachedToWindow() ? "仍在" : "已移除"));
        click(a.getWindow().getDecorView(), "净果设置");
        idle(1);
        System.out.println("== 面板 ==\n" + HostRuntime.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        System.out.println("== 注册表 ==");
        // One line per key: its state, hit count and, when set, the reason.
        for (Map.Entry<String, HookRegistry.Entry> e : HookRegistry.snapshot().entrySet()) {
            HookRegistry.Entry v = e.getValue();
            System.out.println(e.getKey() + " " + v.state() + " hits=" + v.hits() + (v.reason() == null ? "" : " " + v.reason()));
        }
        for (Intent i : shadowOf(store).getBroadcastIntents()) {
            if (StatusReceiver.ACTION.equals(i.getAction())) {
                // \p{Cntrl} matches ASCII control characters, so separators inside the encoded
                // blob print as " | " and the blob stays on one line.
                System.out.println("== 广播给模块 App 的状态 ==\n" + i.getStringExtra(StatusReceiver.EXTRA_BLOB).replaceAll("\\p{Cntrl}", " | "));
            }
        }
        StatusStore.Host stored = StatusStore.get(store, pkg);
        System.out.println("StatusReceiver 已存: " + stored.pkg + " " + stored.version + " keys=" + stored.keys.size());
    }

    /**
     * Moves the paused main looper's clock forward by the given seconds, running each task that
     * falls due in that span.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Clicks the first view under v showing text. */
    static boolean click(View v, String text) {
        // Matching is exact via contentEquals on the whole text, so a two-line label such as
        // "title\ndesc" must be given in full; the search goes depth-first in child order.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            // Climbs to the nearest clickable ancestor, or to the root view if none is clickable;
            // if performClick returns false the caller's loop goes on to later siblings.
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (click(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
