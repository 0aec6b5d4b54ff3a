/*
 * The class the hook framework loads (META-INF/xposed/java_init.list). For each target host it
 * installs every hook, reads the module app's commands once the host's Application exists,
 * broadcasts its status to the module app and logs PerfStats periodically.
 */
package dev.obvotor.module;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import dev.obvotor.module.hooks.AdGateHook;
import dev.obvotor.module.hooks.ExtraPurifyHook;
import dev.obvotor.module.hooks.FloatCleanHook;
import dev.obvotor.module.hooks.FloatWindowPurifyHook;
import dev.obvotor.module.hooks.KylinSettingsEntry;
import dev.obvotor.module.hooks.NativeSettingsEntry;
import dev.obvotor.module.hooks.PlaySpeedHook;
import dev.obvotor.module.hooks.SettingsEntryHook;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import unnamed.ModuleLoadTask;
import unnamed.StartupTask;

public final class ObvotorModule extends XposedModule {

    /** PerfStats 日志间隔。 */
    private static final long PERF_INTERVAL_MS = 5 * 60 * 1000L;

    /**
     * This holds the process name set in onModuleLoaded and later passed to the status task. It is
     * empty until then.
     */
    private String processName = "";

    /**
     * Logging and prefs are bound to the module here, before any package is loaded, so the hooks
     * installed later can use both.
     */
    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
        ObvotorLog.attach(this);
        HookPrefs.attach(this);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        String pkg = param.getPackageName();
        // Packages outside Constants.TARGET_PACKAGES get no hooks and no package set in HookPrefs.
        if (!Constants.TARGET_PACKAGES.contains(pkg)) return;
        HookPrefs.setPackage(pkg);
        try {
            // callApplicationOnCreate receives the host's Application. The interceptor calls
            // proceed first, so onHostCreated runs only after the host's Application.onCreate has
            // returned.
            Method m = Instrumentation.class.getDeclaredMethod("callApplicationOnCreate", Application.class);
            hook(m).setId("obvotor.app.create").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object r = chain.proceed();
                        onHostCreated((Context) chain.getArg(0));
                        return r;
                    });
        } catch (Throwable t) {
            // A failure here is only logged. The hooks installed below still go in, but
            // onHostCreated never runs, so the module app's commands are not read.
            ObvotorLog.e("Application 钩子失败", t);
        }
        new ModuleLoadTask(this, param.getClassLoader(), param.getApplicationInfo(), 1).run();
    }

    /** 宿主 Application 就绪：绑定 Context，执行模块 App 下发的指令。 */
    private void onHostCreated(Context ctx) {
        // The host Context is attached to both ObvotorLog and HookPrefs before the commands are
        // read.
        ObvotorLog.attachContext(ctx);
        HookPrefs.attachContext(ctx);
        SharedPreferences cmd = getRemotePreferences(StatusStore.REMOTE_COMMANDS);
        // An unset verbose value defaults to "1", so only the exact value "0" turns verbose
        // logging off.
        ObvotorLog.setVerbose(!"0".equals(cmd.getString("verbose", "1")));
        // The cache is cleared only when the value is exactly "1". The contents of the cache
        // directory are deleted, but the directory itself is kept.
        if ("1".equals(cmd.getString("clear", null))) {
            File[] files = ctx.getCacheDir().listFiles();
            if (files != null) for (File f : files) deleteTree(f);
            ObvotorLog.i("已按指令清除缓存");
        }
    }

    /**
     * Deletion is depth-first, so a directory's children are deleted before it is. A plain file
     * returns null from listFiles and is deleted directly, and a failed delete is ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    public static void runDiscoveryFor(ObvotorModule module, ClassLoader cl, ApplicationInfo ai) {
        String pkg = ai.packageName;
        // Each installer returns how many hooks it mounted, and the counts are summed.
        int total = FloatCleanHook.install(module, cl)
                + ExtraPurifyHook.install(module, cl)
                + FloatWindowPurifyHook.install(module, cl)
                + PlaySpeedHook.install(module, cl)
                + AdGateHook.install(module, cl);
        // The PKG_MANJU host gets the Kylin entry. Every other host tries the native entry first
        // and falls back to the overlay entry only when the native one mounts 0; for example,
        // native 0 and overlay 1 add 1, while native 2 adds 2.
        if (Constants.PKG_MANJU.equals(pkg)) {
            total += KylinSettingsEntry.install(module, cl);
        } else {
            int entry = NativeSettingsEntry.install(module, cl);
            total += entry == 0 ? SettingsEntryHook.install(module, cl) : entry;
        }
        ObvotorLog.i("发现完成: " + pkg + " 共挂载 " + total + " 个钩子");
        Handler main = new Handler(Looper.getMainLooper());
        // Status publishing is posted to the main looper. The first PerfStats log is scheduled 5
        // minutes (300000 ms) later.
        main.post(new ModuleLoadTask(module, module.processName, ai, 0));
        main.postDelayed(new StartupTask(0), PERF_INTERVAL_MS);
    }

    public static void publishStatusFor(ObvotorModule module, String process, ApplicationInfo ai) {
        Context ctx = HookPrefs.hostContext();
        // Nothing is sent until onHostCreated has attached a host Context. If the version lookup
        // fails, version and code keep their default values.
        if (ctx == null) return;
        StatusStore.Host h = new StatusStore.Host();
        h.pkg = ai.packageName;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ai.packageName, 0);
            h.version = pi.versionName == null ? "" : pi.versionName;
            // The long version code is narrowed to int by the cast.
            h.code = (int) pi.getLongVersionCode();
        } catch (Throwable ignored) {
        }
        h.time = System.currentTimeMillis();
        h.framework = module.getFrameworkName();
        h.api = module.getApiVersion();
        h.process = process;
        h.summary = HookPrefs.summary();
        for (Map.Entry<String, HookRegistry.Entry> e : HookRegistry.snapshot().entrySet()) {
            HookRegistry.Entry v = e.getValue();
            // Each registry entry becomes {state, reason or "", hits}. ScanDialog.report reads
            // this same order as v[0], v[1] and v[2].
            h.keys.put(e.getKey(), new String[]{v.state(), v.reason() == null ? "" : v.reason(), String.valueOf(v.hits())});
        }
        // setPackage limits the broadcast to the module app. It carries the package, the encoded
        // status and StatusReceiver.TOKEN.
        ctx.sendBroadcast(new Intent(StatusReceiver.ACTION).setPackage(Constants.MODULE_PKG)
                .putExtra(StatusReceiver.EXTRA_PKG, h.pkg)
                .putExtra(StatusReceiver.EXTRA_BLOB, StatusStore.encode(h))
                .putExtra(StatusReceiver.EXTRA_TOKEN, StatusReceiver.TOKEN));
    }

    public static void logPerfStatsPeriodically() {
        ObvotorLog.i("PerfStats: " + PerfStats.summary());
        // A StartupTask in mode 0 is re-posted after the same interval, as runDiscoveryFor does
        // for the first run.
        new Handler(Looper.getMainLooper()).postDelayed(new StartupTask(0), PERF_INTERVAL_MS);
    }
}
