/*
 * Hooks each overload of WindowManagerGlobal.addView that takes a View first and at least two
 * arguments. After the original call returns, a window of one of four listed types gets three
 * delayed scans on the main thread. Each scan walks the window's view tree for a short TextView
 * whose text matches promotional keywords. When the feature switch is on, it removes the whole
 * window through reflection. REMOVED stops later scans from acting twice on one root, and LOGGED
 * limits logging to one line per distinct matched text.
 */
package dev.obvotor.module.hooks;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import dev.obvotor.module.ObvotorLog;
import dev.obvotor.module.HookPrefs;
import dev.obvotor.module.HookRegistry;

import io.github.libxposed.api.XposedInterface;

import unnamed.HookDispatchTask;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 挂 WindowManagerGlobal.addView：每次浮层类型的窗口上屏后，延迟扫描其视图树，
 * 文本命中促销指令的就把整个窗口移除。
 */
public final class FloatWindowPurifyHook {

    /** 已移除的窗口，避免重复动作（弱引用，窗口销毁后自动回收） */
    private static final Set<View> REMOVED =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Texts already logged; add returns false for a repeat, so each matched text is logged once
     * for the life of the process.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private FloatWindowPurifyHook() {}

    public static int install(XposedInterface xposed, ClassLoader cl) {
        Class<?> wmgClass = HookUtil.load(cl, "android.view.WindowManagerGlobal");
        if (wmgClass == null) { ObvotorLog.d("浮层兜底: 无 WindowManagerGlobal"); return 0; }
        int count = 0;
        for (Method m : wmgClass.getDeclaredMethods()) {
            if (!"addView".equals(m.getName())) continue;
            Class<?>[] pt = m.getParameterTypes();
            // Single-argument overloads and overloads not starting with a View are skipped.
            if (pt.length < 2 || !View.class.isAssignableFrom(pt[0])) continue; // 只挂首参为 View 的多参重载
            // A failed deoptimize is ignored and hooking is still attempted.
            try { xposed.deoptimize(m); } catch (Throwable ignored) {}
            try {
                // Each overload is hooked on its own, so a failure on one is logged and the loop
                // goes on to the rest.
                xposed.hook(m).setId("floatwindow.addView").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(FloatWindowPurifyHook::interceptAddView);
                count++;
            } catch (Throwable t) { ObvotorLog.d("浮层兜底: addView hook 失败 " + t); }
        }
        // Registration happens only when at least one overload was hooked; the return is 0 if the
        // class is missing or nothing hooked.
        if (count > 0) {
            ObvotorLog.i("浮层兜底: 已挂到 WindowManagerGlobal.addView（" + count + " 个重载）");
            HookRegistry.mounted("purify.mainFloat");
        }
        return count;
    }

    /** 需要扫描的窗口类型：应用窗口、子面板、附属对话框、应用悬浮层 */
    private static boolean isFloating(int type) {
        return type == WindowManager.LayoutParams.TYPE_APPLICATION
                || type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                || type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                || type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /** addView 的拦截体：先执行原方法，再尝试对新窗口安排延迟扫描 */
    private static Object interceptAddView(XposedInterface.Chain chain) throws Throwable {
        // The original addView runs first so the window is attached before any scan; errors in
        // scheduling are swallowed so the caller always gets the original result.
        Object result = chain.proceed();
        try { afterAddView(chain); } catch (Throwable ignored) {}
        return result;
    }

    /** 找出 addView(View,...) 的 params，若属浮层类型则延迟扫描 */
    private static void afterAddView(XposedInterface.Chain chain) {
        Object first = chain.getArg(0);
        if (!(first instanceof View)) return;
        WindowManager.LayoutParams params = null;
        // The first LayoutParams in the argument list is used, whatever its position.
        for (Object a : chain.getArgs()) if (a instanceof WindowManager.LayoutParams) { params = (WindowManager.LayoutParams) a; break; }
        if (params == null || !isFloating(params.type)) return; // 非浮层不动
        View root = (View) first;
        Object wmg = chain.getThisObject();
        // 分 700/1600/3200ms 三次延迟扫描
        Handler h = new Handler(Looper.getMainLooper());
        // Text set after the window appears, say at 1000ms, is still caught by the 1600ms pass;
        // once a pass removes the root, later passes stop at the REMOVED check.
        for (long d : new long[]{700, 1600, 3200}) {
            h.postDelayed(new HookDispatchTask(wmg, root, 0), d);
        }
    }

    /** 在视图子树里找「短」促销文本（深度不超过 12），找到返回原文，否则 null */
    private static String findPromoText(View v, int depth) {
        // The root is depth 0, so views down to depth 12 are read; the search is depth-first and
        // returns the first match in child order.
        if (v == null || depth > 12) return null;
        if (v instanceof TextView) {
            try {
                CharSequence cs = ((TextView) v).getText();
                if (cs != null) {
                    String t = cs.toString().trim();
                    // Text longer than 16 characters after trimming is ignored even if it holds a
                    // keyword.
                    if (!t.isEmpty() && t.length() <= 16 && isPromo(t)) return t;
                }
            } catch (Throwable ignored) {}
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                String t = findPromoText(vg.getChildAt(i), depth + 1);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static boolean isPromo(String t) {
        // Some keywords need a length or companion word: "立即领取" (4 chars) matches on length alone,
        // while a 12-char "领取" text needs "金币" or "红包".
        if (t.contains("签到") && t.length() <= 10) return true;
        if (t.contains("领取") && (t.contains("金币") || t.contains("红包") || t.length() <= 8)) return true;
        if (t.contains("可领取") || t.contains("待领取") || t.contains("去领取") || t.contains("金币翻倍")
                || t.contains("金币待") || t.contains("做任务") || t.contains("任务完成")
                || t.contains("激励视频") || t.contains("观看视频得")) return true;
        if (t.contains("限时") && (t.contains("开通") || t.contains("优惠"))) return true;
        if (t.contains("仅限当前设备") || t.contains("不自动续费")) return true;
        return false;
    }

    /** 递归找文本，命中促销指令则把该窗口从 WindowManagerGlobal 移除 */
    public static void onViewAdded(Object wmg, View root) {
        // REMOVED is checked before the switch, so a root already handled is never rescanned.
        if (wmg == null || root == null || REMOVED.contains(root)) return;
        try {
            // The switch is read at scan time, so turning it off after the window was added still
            // prevents removal.
            if (!HookPrefs.isOn("purify.mainFloat")) return;
            String hit = findPromoText(root, 0);
            if (hit == null) return;
            // The root is marked before removal is attempted, so a failed removal is not retried
            // by later scans.
            REMOVED.add(root);
            boolean ok = false;
            // 首选 removeViewImmediate，失败再退回 WindowManagerGlobal 的 removeView(View, immediate)，两者都经反射调用
            try {
                Method m = wmg.getClass().getMethod("removeViewImmediate", View.class);
                m.setAccessible(true); m.invoke(wmg, root); ok = true;
            } catch (Throwable t1) {
                try {
                    Method m = wmg.getClass().getMethod("removeView", View.class, boolean.class);
                    m.setAccessible(true); m.invoke(wmg, root, true); ok = true;
                } catch (Throwable t2) { /* 无可用方法，放弃 */ }
            }
            // The outcome is logged only the first time this text is matched.
            if (LOGGED.add(hit)) ObvotorLog.i("浮层兜底: " + (ok ? "已移除" : "识别到(移除失败)") + "促销浮层「" + hit + "」");
        } catch (Throwable ignored) {}
    }
}
