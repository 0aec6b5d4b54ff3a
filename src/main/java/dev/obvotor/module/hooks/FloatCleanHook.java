/*
 * Short-circuits or hides floating widgets and pendants in the host app, grouped under the purify
 * switches. Classes are loaded without initialization, methods are picked by exact parameter list
 * or by name, and each match is hooked through hookNull. That hook returns null instead of running
 * the original while its cfgKey switch is on. install counts the hooks per switch and reports each
 * switch to HookRegistry through record, with a few sections placed outside that accounting. The
 * exceptions are the gold box View classes, which are hidden on attach rather than
 * short-circuited.
 */
package dev.obvotor.module.hooks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import dev.obvotor.module.ObvotorLog;
import dev.obvotor.module.HookPrefs;
import dev.obvotor.module.HookRegistry;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 去活动/净化 — 悬浮窗与挂件。
 *
 * <ul>
 *   <li>pendant      金币挂件 / 漫剧金币宝盒</li>
 *   <li>continueBall 底部「继续看」悬浮球（bookmall floatview）</li>
 *   <li>mainFloat    首页悬浮活动窗（宿主类名混淆，按候选类逐个尝试）</li>
 *   <li>pendantTips  一键领红包（PendantFloatTipsServiceImpl.tryShowFloatTips → 短路）</li>
 *   <li>growth.m     增长条 m()</li>
 *   <li>growth.cash  增长条 tryShowLowTakeCashFloatingView</li>
 * </ul>
 */
public final class FloatCleanHook {

    private static final String CLS_PENDANT = "com.bytedance.ug.sdk.kmp.novel.pendant.manager.PendantController";
    private static final String CLS_CONTINUE_BALL = "com.dragon.read.kmp.bookmall.floatview.FloatViewShowManager";

    /**
     * Tried in order; the first class that yields an h(Activity) hook ends the search, so later
     * candidates are never hooked.
     */
    private static final String[] MAIN_FLOAT_CANDIDATES = {
            "com.dragon.read.pages.main.z",
            "com.dragon.read.pages.main.g6",
            "com.dragon.read.pages.main.Q6",
            "com.dragon.read.pages.main.G9",
            "com.dragon.read.pages.main.GQ",
            "com.dragon.read.pages.main.QG",
            "com.dragon.read.pages.main.q9",
            "com.dragon.read.pages.main.qq",
    };

    /** 增长条类候选 */
    private static final String[] GROWTH_CANDIDATES = {
            "com.dragon.read.polaris.cold.start.l",
            "com.dragon.read.polaris.cold.start.qQgGq",
    };

    /**
     * Keyed by the View's simple class name, so each gold box View class logs its hide once.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private FloatCleanHook() {}

    /**
     * 漫剧金币挂件 View 的 onAttachedToWindow 回调：开关打开时把 View 设为 GONE，
     * 然后照常执行原方法。
     */
    public static Object interceptPendantView(String viewName, XposedInterface.Chain chain) {
        Object t = chain.getThisObject();
        if (t instanceof View && HookPrefs.isOn("purify.pendant")) {
            ((View) t).setVisibility(View.GONE);
            if (LOGGED.add(viewName)) ObvotorLog.i("净化: 已隐藏漫剧金币挂件 " + viewName);
        }
        // The original onAttachedToWindow still runs after hiding, so attachment proceeds and the
        // View simply stays invisible.
        return chain.proceed();
    }

    private static int hookMountMethod(XposedInterface iface, ClassLoader cl,
                                       String className, Class<?>[] paramTypes,
                                       String label, String cfgKey) {
        Class<?> cls = load(cl, className);
        if (cls == null) return 0;
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            // Passing null as the name makes matches ignore the method name, so any method with
            // exactly this parameter list is hooked; for the pendant controller, that means every
            // (ViewGroup, int, Context) method.
            if (!matches(m, null, paramTypes)) continue;
            n += hookNull(iface, m, label, cfgKey);
        }
        if (n == 0) ObvotorLog.d("净化: " + className + " 里没找到 " + label + " 的挂载方法");
        return n;
    }

    /** 按方法名（可选参数表）短路类中的方法 */
    private static int hookNamedMethod(XposedInterface iface, ClassLoader cl,
                                       String className, String methodName,
                                       Class<?>[] paramTypes, String label, String cfgKey) {
        Class<?> cls = load(cl, className);
        if (cls == null) return 0;
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(methodName)) continue;
            // A null paramTypes hooks every overload with this name.
            if (paramTypes != null && !matches(m, methodName, paramTypes)) continue;
            n += hookNull(iface, m, label, cfgKey);
        }
        if (n == 0) ObvotorLog.d("净化: " + className + "#" + methodName + " 不存在（" + label + "）");
        return n;
    }

    private static int hookNull(XposedInterface iface, Method m, String label, final String cfgKey) {
        try { iface.deoptimize(m); } catch (Throwable ignore) {}
        try {
            iface.hook(m)
                    .setId("obvotor." + cfgKey)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The switch is checked on each call rather than at install time, so
                        // turning it off restores the original behaviour without reinstalling.
                        if (!HookPrefs.isOn(cfgKey)) return chain.proceed();
                        HookUtil.probeOnce("obvotor." + cfgKey);
                        HookRegistry.hitById("obvotor." + cfgKey);
                        ObvotorLog.i("净化: 屏蔽" + label);
                        // Returning null skips the original; for a method with a reference return
                        // type, the caller receives null.
                        return null;
                    });
            ObvotorLog.d("净化 hook 已安装: " + label);
            // Returns 1 per installed hook so callers can add results to get per-switch counts.
            return 1;
        } catch (Throwable e) {
            ObvotorLog.w("净化 hook 安装失败(" + label + "): " + e);
            return 0;
        }
    }

    public static int install(XposedInterface iface, ClassLoader cl) {
        int n = 0;
        // record registers the key as mounted or skipped and returns the count unchanged, so it
        // can be summed inline.
        n += record("purify.pendant", hookMountMethod(iface, cl, CLS_PENDANT,
                new Class[]{ViewGroup.class, int.class, Context.class},
                "金币挂件", "purify.pendant"));
        n += record("purify.continueBall", hookMountMethod(iface, cl, CLS_CONTINUE_BALL,
                new Class[]{Context.class},
                "继续看悬浮球", "purify.continueBall"));

        // m holds the count for the last candidate tried: the first hit after a break, or 0 when
        // no candidate matched.
        int m = 0;
        for (String c : MAIN_FLOAT_CANDIDATES) {
            m = hookNamedMethod(iface, cl, c, "h",
                    new Class[]{Activity.class}, "首页悬浮窗", "purify.mainFloat");
            if (m > 0) {
                ObvotorLog.i("净化: 首页悬浮窗命中 " + c);
                break;
            }
        }
        n += record("purify.mainFloat", m);

        // null paramTypes means every tryShowFloatTips overload is short-circuited.
        n += record("purify.pendantTips", hookNamedMethod(iface, cl,
                "com.bytedance.ug.sdk.novel.pendant.PendantFloatTipsServiceImpl",
                "tryShowFloatTips", null,
                "一键领红包", "purify.pendantTips"));

        // 漫剧金币挂件 View：onAttachedToWindow 时隐藏（不计入返回总数）
        try {
            // These View hooks are counted only in vn for logging and never added to n or
            // recorded.
            String[] goldBoxViews = {
                    "GoldCoinBoxControlLayout",
                    "GoldCoinBoxTextView",
                    "GoldCoinBoxCircleTipView",
            };
            int vn = 0;
            for (String simple : goldBoxViews) {
                Class<?> vCls = load(cl, "com.dragon.read.goldcoinbox.widget." + simple);
                if (vCls == null) continue;
                // HookUtil.methodOf returns null when the class has no such method, and that class
                // is then skipped.
                Method attach = HookUtil.methodOf(vCls, "onAttachedToWindow");
                if (attach == null) continue;
                try { iface.deoptimize(attach); } catch (Throwable ignore) {}
                try {
                    iface.hook(attach)
                            .setId("obvotor.purify.kylin_gold_" + simple)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> interceptPendantView(simple, chain));
                    vn++;
                } catch (Throwable e) { ObvotorLog.d("净化: hook " + simple + " 失败 " + e); }
            }
            if (vn > 0) {
                ObvotorLog.i("净化: 漫剧金币挂件 View hook " + vn + " 个类");
            }
        } catch (Throwable e) { ObvotorLog.d("漫剧金币挂件 View hook 失败（不影响其它）: " + e); }

        // 计划挂件 PlanPendantServiceImpl.triggerEvent 短路，受 purify.pendant 开关控制
        try {
            // Every triggerEvent overload is hooked through hookNull under the pendant switch, and
            // its count is logged but not added to n.
            Class<?> pCls = load(cl, "com.bytedance.ug.sdk.novel.pendant.PlanPendantServiceImpl");
            if (pCls != null) {
                int pn = 0;
                for (Method pm : pCls.getDeclaredMethods()) {
                    if ("triggerEvent".equals(pm.getName())) {
                        pn += hookNull(iface, pm, "计划挂件", "purify.pendant");
                    }
                }
                if (pn > 0) ObvotorLog.i("净化: 计划挂件 triggerEvent hook " + pn + " 条");
            }
        } catch (Throwable e) { ObvotorLog.d("漫剧计划挂件 hook 失败（不影响其它）: " + e); }

        // 漫剧金币宝盒面板：首个参数为 GoldCoinBoxViewModel 的静态方法短路
        try {
            Class<?> kCls = load(cl, "com.dragon.read.ug.kmp.goldcoinbox.GoldCoinBoxPanelKt");
            if (kCls != null) {
                int kn = 0;
                for (Method km : kCls.getDeclaredMethods()) {
                    if (!Modifier.isStatic(km.getModifiers())) continue;
                    Class<?>[] ps = km.getParameterTypes();
                    // Matches static methods with at least two parameters whose first parameter
                    // type name ends with GoldCoinBoxViewModel, for example (GoldCoinBoxViewModel,
                    // Modifier).
                    if (ps.length >= 2 && ps[0].getName().endsWith("GoldCoinBoxViewModel")) {
                        kn += hookNull(iface, km, "漫剧金币宝盒", "purify.pendant");
                    }
                }
                if (kn > 0) ObvotorLog.i("净化: 漫剧金币宝面板 hook " + kn + " 条");
            }
        } catch (Throwable e) { ObvotorLog.d("漫剧金币宝面板 hook 失败（不影响其它）: " + e); }

        // 增长条/浮层
        int mN = 0;
        int cashN = 0;
        // Unlike the home float search there is no break, so both method names are tried on every
        // candidate and all matches are summed.
        for (String c : GROWTH_CANDIDATES) {
            mN += hookNamedMethod(iface, cl, c, "m", null,
                    "增长条 m", "purify.growth.m");
            cashN += hookNamedMethod(iface, cl, c, "tryShowLowTakeCashFloatingView", null,
                    "增长条 cash", "purify.growth.cash");
        }
        n += mN + cashN;
        if (mN > 0) HookRegistry.mounted("purify.growth.m");
        if (cashN > 0) HookRegistry.mounted("purify.growth.cash");
        return n;
    }

    /**
     * initialize is false, so static initializers do not run during lookup; any failure, including
     * a missing class, yields null.
     */
    private static Class<?> load(ClassLoader cl, String className) {
        try {
            return Class.forName(className, false, cl);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Parameter classes are compared by identity, so int.class does not match Integer.class and a
     * subclass does not match its parent type.
     */
    private static boolean matches(Method m, String name, Class<?>[] ps) {
        if (name != null && !m.getName().equals(name)) return false;
        Class<?>[] actual = m.getParameterTypes();
        if (actual.length != ps.length) return false;
        for (int i = 0; i < ps.length; i++) {
            if (actual[i] != ps[i]) return false;
        }
        return true;
    }

    private static int record(String key, int n) {
        if (n > 0) HookRegistry.mounted(key);
        else HookRegistry.skip(key, "目标类/挂载方法未匹配");
        return n;
    }
}
