/*
 * Stand-in for the hook framework's module base class (libxposed API). The framework attaches
 * itself, then calls onModuleLoaded once and onPackageLoaded for each package in scope; every
 * XposedInterface call is passed to the attached framework.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface {

    public interface ModuleLoadedParam {
        String getProcessName();
    }

    public interface PackageLoadedParam {
        String getPackageName();
        ApplicationInfo getApplicationInfo();
        ClassLoader getClassLoader();
    }

    XposedInterface base;

    public void onModuleLoaded(ModuleLoadedParam param) {}

    public void onPackageLoaded(PackageLoadedParam param) {}

    @Override public HookBuilder hook(Method method) { return base.hook(method); }
    @Override public boolean deoptimize(Method method) { return base.deoptimize(method); }
    @Override public void log(int priority, String tag, String msg, Throwable tr) { base.log(priority, tag, msg, tr); }
    @Override public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException { return base.openRemoteFile(name); }
    @Override public SharedPreferences getRemotePreferences(String name) { return base.getRemotePreferences(name); }
    @Override public String getFrameworkName() { return base.getFrameworkName(); }
    @Override public int getApiVersion() { return base.getApiVersion(); }
}
