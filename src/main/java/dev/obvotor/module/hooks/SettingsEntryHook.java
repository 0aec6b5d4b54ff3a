/*
 * Overlay settings entry: hooks onResume of the host settings activity and, once the window has its
 * size, adds a visible "净果设置" entry over the page, once per window. Clicking it opens the
 * in-host panel. Also the Kylin entry's fallback.
 */
package dev.obvotor.module.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import dev.obvotor.module.Constants;
import dev.obvotor.module.HookRegistry;
import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.ObvotorLog;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

import unnamed.ActivityActionTask;
import unnamed.SettingsClickHandler;

public final class SettingsEntryHook {

    /** 入口视图的 tag，每个窗口只加一次。 */
    private static final String TAG_ENTRY = "obvotor.entry.overlay";

    private SettingsEntryHook() {}

    public static int install(XposedInterface xi, ClassLoader cl) {
        // The KMP settings class is tried first, and the Hongguo class only when the first is
        // absent.
        Class<?> c = HookUtil.load(cl, Constants.CLS_KMP_SETTINGS);
        if (c == null) c = HookUtil.load(cl, Constants.CLS_HONGGUO_SETTINGS);
        if (c == null) {
            HookRegistry.skip(Constants.CAP_ENTRY, "设置页类不存在");
            return 0;
        }
        Method m = HookUtil.methodOf(c, "onResume");
        if (m == null) {
            HookRegistry.skip(Constants.CAP_ENTRY, "设置页无 onResume");
            return 0;
        }
        try { xi.deoptimize(m); } catch (Throwable ignored) {}
        try {
            xi.hook(m).setId("obvotor.entry.overlay").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The original onResume runs first. A task is then posted to the decor
                        // view, so it runs after the current main-thread work.
                        Object r = chain.proceed();
                        if (chain.getThisObject() instanceof Activity) {
                            Activity a = (Activity) chain.getThisObject();
                            a.getWindow().getDecorView().post(new ActivityActionTask(a, 5));
                        }
                        return r;
                    });
            HookRegistry.mounted(Constants.CAP_ENTRY);
            return 1;
        } catch (Throwable t) {
            HookRegistry.skip(Constants.CAP_ENTRY, "hook 失败: " + t);
            return 0;
        }
    }

    /** 窗口有尺寸后再挂入口，否则稍后再试。 */
    public static void attachWhenReady(Activity a) {
        View decor = a.getWindow().getDecorView();
        // While the decor view has zero width or height, the same task is re-posted every 200 ms.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) attach(a);
        else decor.postDelayed(new ActivityActionTask(a, 5), 200);
    }

    public static void attach(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The tag check makes repeated resumes of the same window keep a single entry.
        if (decor.findViewWithTag(TAG_ENTRY) != null) return;
        TextView entry = new TextView(a);
        entry.setText("净果设置");
        entry.setTextColor(Color.WHITE);
        entry.setBackgroundColor(0xFF2E7D32);
        int p = Math.round(12 * a.getResources().getDisplayMetrics().density);
        // Padding is p horizontally and p / 2 vertically, using integer division; for example, p =
        // 33 gives 16 px.
        entry.setPadding(p, p / 2, p, p / 2);
        entry.setTag(TAG_ENTRY);
        entry.setOnClickListener(new SettingsClickHandler(a, 3));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        // The entry sits at the top end of the decor view, 8p below the top (264 px when p = 33)
        // and p from the right edge.
        lp.topMargin = p * 8;
        lp.rightMargin = p;
        decor.addView(entry, lp);
        ObvotorLog.i("浮层入口: 已加到 " + a.getClass().getName());
    }

    public static void onRowClicked(Context ctx, View view) {
        // The ContextWrapper chain is unwrapped until an Activity is reached. If none is found,
        // the click does nothing and records no hit.
        while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (!(ctx instanceof Activity)) return;
        // The hit is recorded before the panel opens, so a failure inside show still counts.
        HookRegistry.hit(Constants.CAP_ENTRY);
        InHostPanel.show((Activity) ctx);
    }
}
