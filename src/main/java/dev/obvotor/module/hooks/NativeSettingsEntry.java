/*
 * Adds a settings row at the head of the row list built by a static method of the host settings
 * page class. install finds that method by shape: static, returns List, takes a concrete class and
 * an interface. It then hooks the method with a router. After the original method returns,
 * insertEntry takes the page object from argument 1, reads its Activity field, and probes the
 * existing rows' classes for the row, group and item constructors. It builds an item whose click
 * callback is a dynamic proxy that posts work to the main thread, wraps it in a group and a row,
 * and returns a new list with that row first. Every early exit or exception returns the original
 * list.
 */
package dev.obvotor.module.hooks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import dev.obvotor.module.Constants;
import dev.obvotor.module.ObvotorLog;
import dev.obvotor.module.HookRegistry;
import dev.obvotor.module.InHostPanel;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityActionTask;
import unnamed.ConfigHookRouter;

/**
 * 红果「设置页」原生入口。
 * <p>
 * hook KmpSettingsPageKt 中组装设置行列表的静态方法，在返回列表的最前面插入「净果设置」行；
 * 行、组、条目的构造器都从已有行上按参数形态反射探测。点击后调用
 * {@link InHostPanel#show(Activity)} 打开面板。
 */
public final class NativeSettingsEntry {

    private static final String CLS_SETTINGS_PAGE =
            "com.dragon.read.kmp.mine.settings.ui.KmpSettingsPageKt";

    /**
     * Main-looper handler, so a callback from the host becomes UI-thread work whatever thread
     * invokes it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 行构造器的参数形态；null 的位置不校验类型（第 4 位是组，第 5 位是宿主页对象）。 */
    private static final Class<?>[] SHAPE = {
            String.class, String.class, String.class, String.class,
            null, null, int.class, String.class, String.class,
            boolean.class, boolean.class
    };

    private NativeSettingsEntry() {}

    /**
     * Runs the original method first; any exception from insertion is logged and the untouched
     * result returned, so an insertion error never reaches the host.
     */
    public static Object proceedAndInsert(ClassLoader cl, XposedInterface.Chain chain) {
        Object result = chain.proceed();
        try {
            return insertEntry(chain, result, cl);
        } catch (Throwable t) {
            ObvotorLog.w("原生入口: 插入失败，保留原列表（" + t.getClass().getSimpleName() + ": " + t.getMessage() + "）");
            return result;
        }
    }

    public static void showPanelIfAlive(Activity a) {
        // Skips the panel when the activity is finishing or already destroyed.
        if (a.isFinishing() || a.isDestroyed()) return;
        InHostPanel.show(a);
    }

    /* ---------- 找宿主上下文 ---------- */

    private static Field findActivityField(Object pageHost) {
        // Returns the first declared field whose type is Activity or a subclass; inherited fields
        // are not searched, and declaration order decides between several matches.
        for (Field f : pageHost.getClass().getDeclaredFields()) {
            if (Activity.class.isAssignableFrom(f.getType())) return f;
        }
        return null;
    }

    /** 遍历已有行的 ctor，参数形态 = (String, String, String, String, 组, 宿主页, int, String, String, boolean, boolean) */
    private static Constructor<?> findRowCtor(List<?> rowsProbe, Object pageHost) {
        // Null entries are skipped, and the first row class with a matching constructor wins, so
        // rows of other classes in the list do no harm.
        for (Object probe : rowsProbe) {
            if (probe == null) continue;
            for (Constructor<?> c : probe.getClass().getDeclaredConstructors()) {
                Class<?>[] pts = c.getParameterTypes();
                if (pts.length != SHAPE.length) continue;
                if (pts[5].isInterface()) continue; // 宿主页对象是具体类
                // Parameter 5 must be exactly the runtime class of the page object, not a
                // superclass; the interface check before it drops interface-typed candidates
                // early.
                if (pts[5] != pageHost.getClass()) continue;
                boolean match = true;
                for (int i = 0; i < SHAPE.length; i++) {
                    Class<?> expected = SHAPE[i];
                    // null slots in SHAPE accept any type; every other slot must match exactly, so
                    // boxed and primitive types are not interchangeable.
                    if (expected != null && expected != pts[i]) { match = false; break; }
                }
                if (match) return c;
            }
        }
        return null;
    }

    /** 遍历组类的 ctor，参数形态 = (条目, String) */
    private static Constructor<?> findGroupCtor(Constructor<?> rowCtor) {
        // The group class is taken from parameter 4 of the row constructor; the first two-argument
        // constructor whose second parameter is String is used.
        Class<?> groupCls = rowCtor.getParameterTypes()[4];
        for (Constructor<?> c : groupCls.getDeclaredConstructors()) {
            Class<?>[] pts = c.getParameterTypes();
            if (pts.length == 2 && pts[1] == String.class) return c;
        }
        return null;
    }

    /** 遍历条目类的 ctor，参数形态 = (CharSequence, 非基本类型的点击回调) */
    private static Constructor<?> findItemCtor(Constructor<?> groupCtor) {
        // Parameter 0 of the group constructor gives the item class.
        Class<?> itemCls = groupCtor.getParameterTypes()[0];
        for (Constructor<?> c : itemCls.getDeclaredConstructors()) {
            Class<?>[] pts = c.getParameterTypes();
            // The second parameter must be a reference type because a proxy is passed for it; if
            // it is not an interface, newProxyInstance throws and the caller keeps the original
            // list.
            if (pts.length == 2 && pts[0] == CharSequence.class && !pts[1].isPrimitive()) {
                return c;
            }
        }
        return null;
    }

    /**
     * 在 KmpSettingsPageKt 的静态方法里找「返回 List、参数为 (具体类, 接口)」且该接口
     * 同时有返回 List 与返回 String 的无参方法的那个。
     */
    private static Method findRowsMethod(Class<?> page) {
        // Instance methods are skipped, and the return type must be exactly List.
        for (Method m : page.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (m.getReturnType() != List.class) continue;
            Class<?>[] pts = m.getParameterTypes();
            if (pts.length != 2) continue;
            if (pts[0].isInterface()) continue;
            if (!pts[1].isInterface()) continue;
            boolean hasListGetter = false;
            boolean hasStringGetter = false;
            // getMethods also covers public methods the interface inherits from its
            // superinterfaces.
            for (Method gm : pts[1].getMethods()) {
                if (gm.getParameterTypes().length != 0) continue;
                if (gm.getReturnType() == List.class) hasListGetter = true;
                else if (gm.getReturnType() == String.class) hasStringGetter = true;
            }
            // The first method meeting every condition is returned, in whatever order
            // getDeclaredMethods reports.
            if (hasListGetter && hasStringGetter) return m;
        }
        return null;
    }

    /** 实际插入：从 chain 拿参数，alive 检查、行类 ctor 探测、组 ctor 探测、proxy 构造、新 List。 */
    @SuppressWarnings("unchecked")
    private static Object insertEntry(XposedInterface.Chain c, Object origResult, ClassLoader cl)
            throws ReflectiveOperationException {
        // Non-list results, an empty list or a null page object pass through unchanged; the list
        // must be non-empty because its rows are the only source of constructors.
        if (!(origResult instanceof List)) return origResult;
        List<Object> rows = (List<Object>) origResult;
        Object pageHost = c.getArg(1);
        if (pageHost == null || rows.isEmpty()) return origResult;
        Field af = findActivityField(pageHost);
        if (af == null) return origResult;
        // setAccessible allows the field to be read even when it is private.
        af.setAccessible(true);

        Object o = af.get(pageHost);
        if (!(o instanceof Activity)) return origResult;
        Activity activity = (Activity) o;
        // Liveness and package-name checks limit insertion to a running activity of the expected
        // host package.
        if (activity.isFinishing() || activity.isDestroyed()) return origResult;
        if (!Constants.PKG_HONGGUO.equals(activity.getPackageName())) return origResult;

        Constructor<?> rCtor = findRowCtor(rows, pageHost);
        if (rCtor == null) {
            ObvotorLog.w("原生入口: 行构造器不匹配，保留原列表");
            return origResult;
        }
        Constructor<?> gCtor = findGroupCtor(rCtor);
        if (gCtor == null) return origResult;
        Constructor<?> iCtor = findItemCtor(gCtor);
        if (iCtor == null) return origResult;

        // The callback type comes from the item constructor, so the proxy implements whatever
        // interface the host expects there.
        Class<?> callbackType = iCtor.getParameterTypes()[1];
        iCtor.setAccessible(true);
        Object item = iCtor.newInstance(
                "净果设置",
                Proxy.newProxyInstance(cl, new Class<?>[]{callbackType}, (proxy, m, mArgs) -> {
                    // Object methods are answered locally so the host can hash, compare and print
                    // the callback; any other method, whatever its name or arguments, posts an
                    // ActivityActionTask for the activity and returns null.
                    switch (m.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        // equals is identity: it is true only for the proxy itself.
                        case "equals": return proxy == (mArgs != null && mArgs.length > 0 ? mArgs[0] : null);
                        case "toString": return "ObvotorSettings";
                    }
                    MAIN.post(new ActivityActionTask(activity, 4));
                    return null;
                })
        );
        gCtor.setAccessible(true);
        // The group id string also appears as an argument of the row constructor below.
        Object group = gCtor.newInstance(item, "root.obvotor");
        rCtor.setAccessible(true);
        // Arguments follow SHAPE: four strings with the fourth null, the group, the page object,
        // the int 0, a string and a null string, then two booleans.
        Object inserted = rCtor.newInstance(
                "obvotor.module.settings", "净果设置", "净果设置", null,
                group, pageHost,
                0, "root.obvotor", null, false, true
        );
        // A new list is returned and the host's list object is left untouched; capacity is sized
        // for the extra row.
        ArrayList<Object> out = new ArrayList<>(rows.size() + 1);
        out.add(inserted);
        out.addAll(rows);
        ObvotorLog.i("原生入口: 已在设置页插入「净果设置」");
        return out;
    }

    /**
     * Returns 1 when the hook is mounted and 0 when the class or a matching method is missing or
     * hooking throws; both paths report under the same entry key as the activity-based entry.
     */
    public static int install(XposedInterface xi, ClassLoader cl) {
        Class<?> page = HookUtil.load(cl, CLS_SETTINGS_PAGE);
        if (page == null) {
            HookRegistry.skip("entry", "设置页门面类不存在（旧版本）");
            ObvotorLog.d("原生入口: 找不到设置页门面类");
            return 0;
        }
        Method rowsMethod = findRowsMethod(page);
        if (rowsMethod == null) {
            HookRegistry.skip("entry", "行列表方法未匹配");
            ObvotorLog.d("原生入口: 没找到组装行列表的方法");
            return 0;
        }
        // deoptimize is attempted so that inlined calls still reach the hook; its failure is
        // ignored.
        try { xi.deoptimize(rowsMethod); } catch (Throwable ignored) {}
        try {
            // The hook id differs from the activity-based entry's hook id.
            xi.hook(rowsMethod).setId("obvotor.entry.rows")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(new ConfigHookRouter(cl, 1));
            HookRegistry.mounted("entry");
            ObvotorLog.i("原生入口: 定位到 " + CLS_SETTINGS_PAGE + "#" + rowsMethod.getName());
            return 1;
        } catch (Throwable t) {
            ObvotorLog.w("原生入口安装失败: " + t);
            return 0;
        }
    }
}
