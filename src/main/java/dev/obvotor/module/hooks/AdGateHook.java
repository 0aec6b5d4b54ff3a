/*
 * The ad position gate: hooks the host's NsAdImpl.checkAdAvailable, whose first argument is the ad
 * position, and answers false for a position that Constants.shouldBlock rejects; any other call
 * runs the original.
 */
package dev.obvotor.module.hooks;

import dev.obvotor.module.Constants;
import dev.obvotor.module.HookRegistry;
import dev.obvotor.module.ObvotorLog;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

public final class AdGateHook {

    /**
     * This id names the hook and is also the key for probeOnce and hitById when a call is blocked.
     */
    private static final String ID = "obvotor.extra.adgate";

    private AdGateHook() {}

    /**
     * Returns the number of hooks mounted, 0 or 1. Every failure path records a skip reason under
     * CAP_AD_GATE.
     */
    public static int install(XposedInterface xi, ClassLoader cl) {
        Class<?> c = HookUtil.load(cl, Constants.CLS_NS_AD_IMPL);
        if (c == null) {
            HookRegistry.skip(Constants.CAP_AD_GATE, "NsAdImpl 不存在");
            return 0;
        }
        Method m = null;
        // The first declared method named METHOD_CHECK_AD_AVAILABLE, taking a String first and
        // returning primitive boolean, is used. getDeclaredMethods has no fixed order, so among
        // several matching overloads the one picked is not defined.
        for (Method x : c.getDeclaredMethods()) {
            Class<?>[] pt = x.getParameterTypes();
            if (x.getName().equals(Constants.METHOD_CHECK_AD_AVAILABLE) && pt.length > 0
                    && pt[0] == String.class && x.getReturnType() == boolean.class) {
                m = x;
                break;
            }
        }
        if (m == null) {
            HookRegistry.skip(Constants.CAP_AD_GATE, "无 checkAdAvailable(String…)");
            return 0;
        }
        // A failed deoptimize is ignored, and the hook is still attempted.
        try { xi.deoptimize(m); } catch (Throwable ignored) {}
        try {
            xi.hook(m).setId(ID).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(AdGateHook::intercept);
            HookRegistry.mounted(Constants.CAP_AD_GATE);
            ObvotorLog.i("广告位闸门: 已挂到 " + Constants.CLS_NS_AD_IMPL);
            return 1;
        } catch (Throwable t) {
            HookRegistry.skip(Constants.CAP_AD_GATE, "hook 失败: " + t);
            return 0;
        }
    }

    private static Object intercept(XposedInterface.Chain chain) {
        Object position = chain.getArg(0);
        // A null or non-String first argument always goes to the original.
        if (position instanceof String && Constants.shouldBlock((String) position)) {
            HookUtil.probeOnce(ID);
            HookRegistry.hitById(ID);
            // A blocked position returns false without calling the original method at all.
            return Boolean.FALSE;
        }
        return chain.proceed();
    }
}
