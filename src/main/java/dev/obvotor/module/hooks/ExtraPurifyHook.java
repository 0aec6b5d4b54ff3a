/*
 * Hides or suppresses four kinds of promotional UI in the host app: a red packet card holder, a
 * gold box attach call, two "mine" page cell checks and certain home page float enums. Each hookX
 * helper loads its target class through the supplied ClassLoader. It returns 0 quietly when the
 * class or method is absent, and otherwise returns the number of hooks installed. install runs all
 * four helpers and sums their counts. The intercept methods are the runtime callbacks, and each
 * re-checks its HookPrefs switch on every call, so the hooks can stay installed while a switch is
 * off.
 */
package dev.obvotor.module.hooks;

import android.view.View;
import android.view.ViewGroup;

import dev.obvotor.module.ObvotorLog;
import dev.obvotor.module.HookPrefs;
import dev.obvotor.module.HookRegistry;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 补充净化：
 * <ul>
 *   <li>红包卡片 Holder</li>
 *   <li>金币宝盒浮标 tryAttach</li>
 *   <li>首页推荐浮窗枚举</li>
 *   <li>我的页推广格 + 小游戏卡</li>
 * </ul>
 */
public final class ExtraPurifyHook {

    /**
     * Keys already logged, so each message appears once per process; add returns true only on
     * first insertion, and a concurrent set is used because hooked methods may run on any thread.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private static final String CLS_GOLD_BOX   = "com.dragon.read.component.biz.impl.BsGoldBoxServiceImpl";
    private static final String CLS_RED_PACKET = "com.dragon.read.component.biz.impl.bookmall.holder.video.VideoRedPacketHolder";

    private ExtraPurifyHook() {}

    // p1.f 的浮窗类型枚举拦截
    public static Object interceptMainFloatToast(String enumName, XposedInterface.Chain chain) {
        if (!HookPrefs.isOn("purify.mainFloat")) return chain.proceed();
        // Index 1 is the enum parameter, matching the filter in hookMainRecommendFloat that only
        // hooks f methods whose second parameter type is an enum.
        Object e = chain.getArg(1);
        if (e instanceof Enum<?>) {
            String n = ((Enum<?>) e).name();
            // For example, a constant named TOAST_COIN or BOOK_SNAPSHOT returns null and the
            // original f never runs, while any other constant, or a non-enum argument, proceeds
            // normally.
            if (n.startsWith("TOAST_") || "BOOK_SNAPSHOT".equals(n)) {
                HookRegistry.hit("purify.mainFloat");
                if (LOGGED.add("toast:" + n)) ObvotorLog.i("补充净化: 拦截首页推荐浮窗 " + n + "（" + enumName + "）");
                return null;
            }
        }
        return chain.proceed();
    }

    // 红包卡片 Holder 方法执行后把整个 itemView 藏掉
    public static Object interceptRedPacketBind(XposedInterface.Chain chain) {
        // The original method runs first and hiding happens afterwards, so any visibility the
        // holder set during that call is overridden.
        Object ret = chain.proceed();
        if (HookPrefs.isOn("purify.pendant")) {
            HookRegistry.hit("purify.pendant");
            hideItemView(chain.getThisObject());
        }
        return ret;
    }

    // 我的页推广格 isCellTypeShowable → false
    public static Object interceptMineCell(XposedInterface.Chain chain) {
        if (!HookPrefs.isOn("purify.mine")) return chain.proceed();
        HookRegistry.hit("purify.mine");
        // Returning FALSE without calling proceed means the original isCellTypeShowable never
        // executes while the switch is on.
        return Boolean.FALSE;
    }

    // 我的页小游戏卡 hideMiniGame → true
    public static Object interceptMineMiniGame(XposedInterface.Chain chain) {
        if (!HookPrefs.isOn("purify.mine")) return chain.proceed();
        HookRegistry.hit("purify.mine");
        return Boolean.TRUE;
    }

    /**
     * Walks up from the runtime class because getDeclaredField only sees fields declared on that
     * exact class; it stops before Object and returns null when no class in the chain declares the
     * name.
     */
    private static Field findField(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (Throwable ignore) { c = c.getSuperclass(); }
        }
        return null;
    }

    private static void hideItemView(Object holder) {
        try {
            // If no itemView field is found, f is null, the get throws, and the catch below
            // swallows it, leaving the holder untouched.
            Field f = findField(holder.getClass(), "itemView");
            Object view = f.get(holder);
            // Sets GONE and also sizes the layout params to 0×0, keeping the params' own type that
            // the list reads back on layout (a view without params gets plain ones); only the first
            // successful hide is logged.
            if (view instanceof View) {
                ((View) view).setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = ((View) view).getLayoutParams();
                if (lp == null) lp = new ViewGroup.LayoutParams(0, 0);
                lp.width = 0;
                lp.height = 0;
                ((View) view).setLayoutParams(lp);
                if (LOGGED.add("redpacket")) ObvotorLog.i("补充净化: 已隐藏红包卡片");
            }
        } catch (Throwable ignore) {}
    }

    // 金币宝盒浮标 BsGoldBoxServiceImpl.tryAttach 短路
    private static int hookGoldBoxAttach(XposedInterface iface, ClassLoader cl) {
        Class<?> cls = HookUtil.load(cl, CLS_GOLD_BOX);
        if (cls == null) return 0;
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            // Every overload named tryAttach is hooked, and n sums the counts returned by
            // HookUtil.hookNoOp.
            if (!"tryAttach".equals(m.getName())) continue;
            n += HookUtil.hookNoOp(iface, m, "extrapurify.goldbox.tryAttach");
            ObvotorLog.i("补充净化: 已短路金币宝盒 tryAttach");
        }
        // The pendant switch is registered as mounted only when at least one tryAttach hook
        // succeeded.
        if (n > 0) HookRegistry.mounted("purify.pendant");
        return n;
    }

    // p1 中第二个参数为枚举的 f 方法 → 拦截 TOAST_* / BOOK_SNAPSHOT 浮窗
    private static int hookMainRecommendFloat(XposedInterface iface, ClassLoader cl) {
        Class<?> cls = HookUtil.load(cl, "com.dragon.read.pages.main.p1");
        if (cls == null) {
            ObvotorLog.d("补充净化: 无 pages.main.p1（漫剧正常跳过）");
            return 0;
        }
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            if (!"f".equals(m.getName()) || m.getParameterCount() < 2) continue;
            Class<?>[] ps = m.getParameterTypes();
            // enumName is captured by the lambda and passed as the log label, so the log shows
            // which enum type the blocked constant came from.
            if (!ps[1].isEnum()) continue;
            String enumName = ps[1].getName();
            // Deoptimizing first lets calls that ART had already compiled or inlined reach the
            // hook; a failure here is ignored because the hook itself may still install.
            try { iface.deoptimize(m); } catch (Throwable ignore) {}
            try {
                iface.hook(m)
                        .setId("extrapurify.mainFloat." + m.getName())
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> interceptMainFloatToast(enumName, chain));
                n++;
            } catch (Throwable e) {
                ObvotorLog.d("补充净化: mainFloat hook 失败 " + e);
            }
        }
        if (n > 0) HookRegistry.mounted("purify.mainFloat");
        else HookRegistry.skip("purify.mainFloat", "pages.main.p1 不存在（该宿主无此途径）");
        return n;
    }

    // 我的页
    private static int hookMineCells(XposedInterface iface, ClassLoader cl) {
        Class<?> cellService = HookUtil.load(cl, "com.dragon.read.component.biz.impl.mine.card.IBsMineTabCellService");
        if (cellService == null) {
            ObvotorLog.d("补充净化: 无 IBsMineTabCellService，跳过");
            return 0;
        }
        int n = 0;
        try {
            // IMPL is read as a static field with get(null); a null value returns 0 without
            // registering the switch as either mounted or skipped.
            Field f = cellService.getDeclaredField("IMPL");
            f.setAccessible(true);
            Object impl = f.get(null);
            if (impl == null) return 0;
            try {
                // getMethod searches public methods of the runtime implementation class, including
                // inherited ones, and requires exactly one int parameter.
                Method m = impl.getClass().getMethod("isCellTypeShowable", int.class);
                try { iface.deoptimize(m); } catch (Throwable ignore) {}
                iface.hook(m).setId("extrapurify.mine.cell").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> interceptMineCell(chain));
                n++;
                ObvotorLog.i("补充净化: 我的页推广格 → 隐藏");
            } catch (Throwable e) { ObvotorLog.d("补充净化: cell hook 失败 " + e); }
            // Each hook has its own try, so a failure on the cell method does not prevent the mini
            // game hook.
            try {
                Method m = impl.getClass().getMethod("hideMiniGame");
                try { iface.deoptimize(m); } catch (Throwable ignore) {}
                iface.hook(m).setId("extrapurify.mine.minigame").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> interceptMineMiniGame(chain));
                n++;
                ObvotorLog.i("补充净化: 小游戏卡 → 隐藏");
            } catch (Throwable e) { ObvotorLog.d("补充净化: minigame hook 失败 " + e); }
        } catch (Throwable e) {
            // Any failure reading IMPL abandons both hooks and registers nothing for purify.mine.
            ObvotorLog.d("补充净化: cell IMPL 取不到 " + e);
            return 0;
        }
        if (n > 0) HookRegistry.mounted("purify.mine");
        else HookRegistry.skip("purify.mine", "mine cells 方法未匹配");
        return n;
    }

    // 红包卡片 Holder 的全部实例方法执行后隐藏 itemView
    private static int hookRedPacket(XposedInterface iface, ClassLoader cl) {
        Class<?> cls = HookUtil.load(cl, CLS_RED_PACKET);
        if (cls == null) {
            ObvotorLog.d("补充净化: 无 VideoRedPacketHolder，跳过");
            return 0;
        }
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            // Static, synthetic and bridge methods are skipped; every other declared instance
            // method is hooked, so any such call on the holder ends by hiding its itemView.
            if (Modifier.isStatic(m.getModifiers()) || m.isSynthetic() || m.isBridge()) continue;
            try { iface.deoptimize(m); } catch (Throwable ignore) {}
            try {
                iface.hook(m).setId("extrapurify.redpacket." + m.getName())
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> interceptRedPacketBind(chain));
                n++;
            } catch (Throwable e) { ObvotorLog.d("补充净化: redpacket " + m.getName() + " 失败 " + e); }
        }
        return n;
    }

    /**
     * Each helper handles its own missing class, so install always runs all four and returns their
     * total, logging only when that total is above 0.
     */
    public static int install(XposedInterface iface, ClassLoader cl) {
        int n = hookRedPacket(iface, cl)
                + hookGoldBoxAttach(iface, cl)
                + hookMineCells(iface, cl)
                + hookMainRecommendFloat(iface, cl);
        if (n > 0) ObvotorLog.i("补充净化: 红包卡片/金币宝盒/我的页/首页浮窗 共 " + n + " 条");
        return n;
    }
}
