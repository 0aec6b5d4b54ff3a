/*
 * Default 1.5x speed: hooks the host video engine's play() and, when "play.speed" is on, sets the
 * speed through the engine's playback-parameters setter right after playback starts.
 */
package dev.obvotor.module.hooks;

import android.os.Handler;
import android.os.Looper;

import dev.obvotor.module.Constants;
import dev.obvotor.module.HookPrefs;
import dev.obvotor.module.HookRegistry;
import dev.obvotor.module.ObvotorLog;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

import unnamed.HookDispatchTask;

public final class PlaySpeedHook {

    private static final String ID = "obvotor.speed.play";
    private static final float SPEED = 1.5f;

    private PlaySpeedHook() {}

    public static int install(XposedInterface xi, ClassLoader cl) {
        // The class is looked up by name, and the play method is found through HookUtil.methodOf.
        // A null result is recorded as a skip.
        Method m = HookUtil.methodOf(HookUtil.load(cl, "com.ss.ttvideoengine.TTVideoEngine"), "play");
        if (m == null) {
            HookRegistry.skip(Constants.CAP_PLAY_SPEED, "TTVideoEngine.play() 不存在");
            return 0;
        }
        try { xi.deoptimize(m); } catch (Throwable ignored) {}
        try {
            xi.hook(m).setId(ID).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(PlaySpeedHook::intercept);
            HookRegistry.mounted(Constants.CAP_PLAY_SPEED);
            return 1;
        } catch (Throwable t) {
            HookRegistry.skip(Constants.CAP_PLAY_SPEED, "hook 失败: " + t);
            return 0;
        }
    }

    private static Object intercept(XposedInterface.Chain chain) {
        // The original play() runs first. The speed is applied afterwards from a task posted to
        // the main looper, not inside play().
        Object r = chain.proceed();
        // The preference is checked on every play() call. Turning "play.speed" off therefore takes
        // effect at the next play without reinstalling the hook.
        if (HookPrefs.isOn(Constants.CAP_PLAY_SPEED)) {
            new Handler(Looper.getMainLooper()).post(new HookDispatchTask(chain.getThisObject(), SPEED, 1));
        }
        return r;
    }

    /** 起播后把倍速设到引擎：setPlaybackParams(new Params().setSpeed(speed))。 */
    public static void reapplyDeferred(Object engine, Object speed) {
        try {
            // Only the first public one-argument method named setPlaybackParams is tried. If
            // building its parameter object or calling it throws, the catch handles it and no
            // other overload is tried.
            for (Method set : engine.getClass().getMethods()) {
                if (!set.getName().equals("setPlaybackParams") || set.getParameterCount() != 1) continue;
                Class<?> pc = set.getParameterTypes()[0];
                Object params = pc.getDeclaredConstructor().newInstance();
                // speed must be a Float, since it is cast and passed as setSpeed(float). A hit is
                // counted only after set.invoke succeeds.
                pc.getMethod("setSpeed", float.class).invoke(params, (Float) speed);
                set.invoke(engine, params);
                HookRegistry.hitById(ID);
                return;
            }
            // This is reached only when no method named setPlaybackParams takes exactly one
            // argument.
            ObvotorLog.d("倍速: 引擎无 setPlaybackParams");
        } catch (Throwable t) {
            ObvotorLog.d("倍速: 设置失败 " + t);
        }
    }
}
