/*
 * Holds a module, an untyped extra and an ApplicationInfo, and when run passes them to one of two
 * static ObvotorModule methods chosen by kind, so either call can be queued for later.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

import dev.obvotor.module.ObvotorModule;

public final class ModuleLoadTask implements Runnable {
    public final int kind;
    public final ObvotorModule module;
    public final Object extra;
    public final ApplicationInfo appInfo;

    public ModuleLoadTask(ObvotorModule module, Object extra, ApplicationInfo appInfo, int kind) {
        this.kind = kind;
        this.module = module;
        this.extra = extra;
        this.appInfo = appInfo;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 treats extra as a String, so any other type throws ClassCastException at
                // run time.
                ObvotorModule.publishStatusFor(module, (String) extra, appInfo);
                return;
            default:
                // Every other kind treats extra as the ClassLoader handed to discovery.
                ObvotorModule.runDiscoveryFor(module, (ClassLoader) extra, appInfo);
                return;
        }
    }
}
