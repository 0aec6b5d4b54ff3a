/*
 * Shared helpers for installing libxposed hooks: load resolves a class without initializing it,
 * and methodOf picks a declared method by name and exact parameter type names. Each hook method
 * installs one interceptor and returns 1 on success. It returns 0 when the method is null, when a
 * false-returning variant targets a non-boolean method, or when hooking throws. Interceptors
 * either always short-circuit, or short-circuit only when HookPrefs reports config ready and the
 * key on, and otherwise call chain.proceed. Every short-circuit calls probeOnce and
 * HookRegistry.hitById with the hook id.
 */
package dev.obvotor.module.hooks;

import dev.obvotor.module.ObvotorLog;
import dev.obvotor.module.HookPrefs;
import dev.obvotor.module.HookRegistry;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Hook 的共用工具：反射加载/查找方法，以及各种 intercept 变体。 */
final class HookUtil {

    private HookUtil() {}

    /** 无条件拦截：不调用原方法，返回 null */
    private static Object interceptNoOp(String id, XposedInterface.Chain chain) {
        // The original method never runs, and the caller receives null.
        probeOnce(id);
        HookRegistry.hitById(id);
        return null;
    }

    private static Object interceptReturnFalseIf(String keyIsOn, String id, XposedInterface.Chain chain) throws Throwable {
        // Both conditions are needed: before config is ready the call passes through even if the
        // key would be on.
        if (HookPrefs.isConfigReady() && HookPrefs.isOn(keyIsOn)) {
            probeOnce(id);
            HookRegistry.hitById(id);
            return Boolean.FALSE;
        }
        return chain.proceed();
    }

    private static Object interceptFalseIf(String keyIsOn, String id, XposedInterface.Chain chain) throws Throwable {
        // Same gate as above: not ready or key off means the original method runs and its result
        // is returned.
        if (HookPrefs.isConfigReady() && HookPrefs.isOn(keyIsOn)) {
            probeOnce(id);
            HookRegistry.hitById(id);
            return Boolean.FALSE;
        }
        return chain.proceed();
    }

    private static Object interceptNoOpIf(String keyIsOn, String id, XposedInterface.Chain chain) throws Throwable {
        // When the gate passes, the original is skipped and null returned; otherwise the original
        // result is returned.
        if (HookPrefs.isConfigReady() && HookPrefs.isOn(keyIsOn)) {
            probeOnce(id);
            HookRegistry.hitById(id);
            return null;
        }
        return chain.proceed();
    }

    /** 探针：每个 id 只在首次被拦截时记一次日志 */
    private static final Set<String> PROBED = ConcurrentHashMap.newKeySet();
    public static void probeOnce(String id) {
        if (PROBED.add(id)) ObvotorLog.i("运行期探针: " + id + " 首次拦截");
    }

    /** 恒返回 false（不判功能开关） */
    private static Object interceptReturnFalse(String id, XposedInterface.Chain chain) {
        // No switch or config check: every call is short-circuited to false.
        probeOnce(id);
        HookRegistry.hitById(id);
        return Boolean.FALSE;
    }

    /** FALSE_IF 模式：按类名和方法名找无参方法，开关开启时返回 false，否则透传原逻辑。 */
    public static int hookFalseIf(XposedInterface xposed, ClassLoader cl, String className,
                                  String methodName, String id, String keyIsOn) {
        // No argument type names are passed, so only a zero-parameter method matches; a missing
        // class gives null here and the method returns 0.
        Method m = methodOf(load(cl, className), methodName);
        if (m == null) return 0;
        Class<?> rt = m.getReturnType();
        // Returning Boolean.FALSE is only valid for a boolean or Boolean return, so other methods
        // are skipped.
        if (rt != boolean.class && rt != Boolean.class) { ObvotorLog.d("跳过（返回类型不是 boolean）: " + id); return 0; }
        // Deoptimize errors are ignored; the hook may still succeed.
        try { xposed.deoptimize(m); } catch (Throwable ignored) {}
        try {
            // 条件命中返回 false，未命中透传
            xposed.hook(m).setId(id).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> interceptFalseIf(keyIsOn, id, chain));
            // The lambda captures keyIsOn and id, so the switch is read on every call rather than
            // at install time.
            return 1;
        } catch (Throwable t) { ObvotorLog.d("hook 失败(跳过): " + id + " " + t); return 0; }
    }

    /** 无条件拦截反射得到的 Method，返回 null */
    public static int hookNoOp(XposedInterface xposed, Method m, String id) {
        // A null Method, for example from a failed methodOf, returns 0 without hooking.
        if (m == null) return 0;
        try { xposed.deoptimize(m); } catch (Throwable ignored) {}
        try {
            xposed.hook(m).setId(id).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> interceptNoOp(id, chain));
            return 1;
        } catch (Throwable t) { ObvotorLog.d("hook 失败(跳过): " + id + " " + t); return 0; }
    }

    /** 开关开启时拦截并返回 null，否则透传执行原逻辑 */
    public static int hookNoOpIf(XposedInterface xposed, Method m, String id, String keyIsOn) {
        // Same null handling as hookNoOp; the difference is the switch check at call time.
        if (m == null) return 0;
        try { xposed.deoptimize(m); } catch (Throwable ignored) {}
        try {
            // 条件命中 null，未命中透传
            xposed.hook(m).setId(id).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> interceptNoOpIf(keyIsOn, id, chain));
            return 1;
        } catch (Throwable t) { ObvotorLog.d("hook 失败(跳过): " + id + " " + t); return 0; }
    }

    public static int hookReturnFalse(XposedInterface xposed, Method m, String id) {
        if (m == null) return 0;
        // 返回类型须是 boolean/Boolean，否则返回 false 会出错
        Class<?> rt = m.getReturnType();
        // Same return-type rule as hookFalseIf, applied to a Method found by the caller.
        if (rt != boolean.class && rt != Boolean.class) {
            ObvotorLog.d("跳过（返回类型不是 boolean）: " + id); return 0;
        }
        try { xposed.deoptimize(m); } catch (Throwable ignored) {}
        try {
            xposed.hook(m).setId(id).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> interceptReturnFalse(id, chain));
            return 1;
        } catch (Throwable t) { ObvotorLog.d("hook 失败(跳过): " + id + " " + t); return 0; }
    }

    /** 开关开启时返回 false，否则透传原逻辑 */
    public static int hookReturnFalseIf(XposedInterface xposed, Method m, String id, String keyIsOn) {
        // Null and non-boolean methods return 0 before any hooking is tried.
        if (m == null) return 0;
        Class<?> rt = m.getReturnType();
        if (rt != boolean.class && rt != Boolean.class) {
            ObvotorLog.d("跳过（返回类型不是 boolean）: " + id); return 0;
        }
        try { xposed.deoptimize(m); } catch (Throwable ignored) {}
        try {
            xposed.hook(m).setId(id).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> interceptReturnFalseIf(keyIsOn, id, chain));
            return 1;
        } catch (Throwable t) { ObvotorLog.d("hook 失败(跳过): " + id + " " + t); return 0; }
    }

    public static Class<?> load(ClassLoader cl, String name) {
        // Passing false means static initializers do not run; any failure, including a missing
        // class, yields null.
        try { return Class.forName(name, false, cl); } catch (Throwable t) { return null; }
    }

    /** 按名找 (可选形参类型名) 的方法；无参数表示无参。找不到返回 null */
    public static Method methodOf(Class<?> c, String name, String... argTypeNames) {
        if (c == null) return null;
        // Only methods declared on this class are searched, not inherited ones, and the first
        // match in getDeclaredMethods order wins.
        for (Method m : c.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] pt = m.getParameterTypes();
            // The count must match exactly, so an empty argTypeNames selects only no-argument
            // methods.
            if (pt.length != argTypeNames.length) continue;
            boolean ok = true;
            for (int i = 0; i < pt.length; i++) {
                // Names are compared as Class.getName returns them, for example "int" or
                // "java.lang.String".
                if (!pt[i].getName().equals(argTypeNames[i])) { ok = false; break; }
            }
            if (ok) return m;
        }
        return null;
    }

}
