/*
 * Stand-in for the hook framework's XposedInterface (libxposed API), which no registry here serves.
 * Only the members this project calls; LocalFramework implements them.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public interface XposedInterface {

    /** How a throw from an interceptor is handled. */
    enum ExceptionMode { DEFAULT, PROTECTIVE }

    /** One call of a hooked method, as an interceptor sees it. */
    interface Chain {
        Object proceed();
        Object getArg(int index);
        Object[] getArgs();
        Object getThisObject();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);
        HookBuilder setExceptionMode(ExceptionMode mode);
        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method method);

    boolean deoptimize(Method method);

    void log(int priority, String tag, String msg, Throwable tr);

    ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException;

    SharedPreferences getRemotePreferences(String name);

    String getFrameworkName();

    int getApiVersion();
}
