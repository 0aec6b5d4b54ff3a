/*
 * Holds the switch state that hooks query through isOn, kept in static concurrent maps. readNow
 * loads flat key=value strings from the host's SharedPreferences through HostConfig. When those
 * are empty it falls back to the Xposed remote file and copies that file's entries into the host
 * prefs, then rebuilds switches and hiddenTabs with apply. attach must supply the XposedInterface
 * before the fallback can work. The Context comes from attachContext or from ActivityThread's
 * current application. refreshIfStale limits reloads to one per TTL once a read has completed, and
 * forceReload bypasses that limit.
 */
package dev.obvotor.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 宿主侧读取用户开关。
 *
 * {@link #readNow} 先读宿主 {@code SharedPreferences}，为空再回退
 * {@code openRemoteFile}（文件 {@link #FILE}），并把读到的配置写回宿主。
 */
public final class HookPrefs {

    /**
     * Read line by line as key=value pairs; text after the first '=' is the value.
     */
    public static final String FILE = "obvotor.conf";

    public static final String KEY_REFRESH = "refresh";

    /**
     * apply splits and trims this value, so "a, ,b" gives the set {a, b}.
     */
    public static final String KEY_TABS_HIDDEN = "tabs_hidden"; // 逗号分隔 tab id

    /** Prefs 作用域：共享的单份。 */
    public static final String SCOPE_SHARED = "shared";

    /** 开关键清单。 */
    public static final String[] SWITCH_KEYS = {
            "ad.series", "ad.feed", "ad.splash", "ad.comment", "ad.content",
            "ad.audio", "ad.reader", "ad.unknown",
            "purify.pendant", "purify.pendantTips", "purify.mainFloat",
            "purify.continueBall", "purify.growth.m", "purify.growth.cash",
            "purify.mine", KEY_REFRESH,
            "play.quality", "play.speed",
    };

    /**
     * apply does not write this field; the refresh switch parsed from config lands in switches
     * under KEY_REFRESH.
     */
    public static volatile boolean refresh = true;

    /** 隐藏的 tab id。 */
    public static final Set<String> hiddenTabs = ConcurrentHashMap.newKeySet();

    /** key -> enabled。 */
    public static final Map<String, Boolean> switches = new ConcurrentHashMap<>();

    /**
     * Null makes readFromRemoteFile return null, so no fallback happens.
     */
    private static volatile XposedInterface sXposed;

    /**
     * When null, readNow and hostContext use ActivityThread's current application instead.
     */
    private static volatile Context sHostCtx;

    /**
     * elapsedRealtime of the last reload started by refreshIfStale; zero marks the config as
     * stale.
     */
    private static volatile long sLastCheck;

    private static volatile String sPackage = "";

    /**
     * Becomes true after readNow runs with a Context, or after the remote file is read or found
     * missing; until then refreshIfStale reloads on every call.
     */
    private static volatile boolean sEverRead;

    /**
     * Makes the config-source log line appear once; attachContext clears it, forceReload does not.
     */
    private static volatile boolean sSourceLogged;

    /** 缓存 TTL（ms）。 */
    private static final long TTL_MS = 2000L;

    private HookPrefs() {}

    /**
     * Every SWITCH_KEYS entry is rewritten, so a key absent from conf goes back to true.
     * hiddenTabs is cleared before refilling, so readers can briefly see it empty.
     */
    private static void apply(Map<String, String> conf) {
        for (String k : SWITCH_KEYS) switches.put(k, bool(conf, k, true));
        hiddenTabs.clear();
        String t = value(conf, KEY_TABS_HIDDEN);
        if (t != null) {
            for (String s : t.split(",")) {
                s = s.trim();
                if (!s.isEmpty()) hiddenTabs.add(s);
            }
        }
    }

    public static void attach(XposedInterface xp) {
        sXposed = xp;
    }

    /** 绑定宿主 Context，重置状态并立即重读。 */
    public static void attachContext(Context ctx) {
        // A null Context is ignored and the previous one is kept.
        if (ctx == null) return;
        sHostCtx = ctx;
        sSourceLogged = false;
        sEverRead = false;
        sLastCheck = 0;
        readNow();
    }

    /**
     * Only "1" is true: absent gives def, "0" or "true" gives false.
     */
    private static boolean bool(Map<String, String> conf, String key, boolean def) {
        String v = value(conf, key);
        if (v == null) return def;
        return "1".equals(v);
    }

    /**
     * Any reflective failure yields null rather than an exception.
     */
    private static Context currentContext() {
        try {
            Method m = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentApplication");
            m.setAccessible(true);
            Object app = m.invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 重置计时 + readNow。 */
    public static void forceReload() {
        sLastCheck = 0;
        sEverRead = false;
        readNow();
    }

    public static Context hostContext() {
        return sHostCtx != null ? sHostCtx : currentContext();
    }

    public static boolean isConfigReady() {
        return sEverRead;
    }

    public static boolean isOn(String key) {
        Boolean v = switches.get(key);
        // Keys that were never loaded count as on.
        return v == null || v;
    }

    private static Map<String, String> readFromRemoteFile() {
        XposedInterface xp = sXposed;
        if (xp == null) return null;
        Map<String, String> conf = new LinkedHashMap<>();
        // AutoCloseInputStream closes the descriptor when the stream closes.
        try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(xp.openRemoteFile(FILE));
             BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                // Skips lines without '=' or starting with it; for a repeated key the last line
                // wins.
                if (eq <= 0) continue;
                conf.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            sEverRead = true;
        } catch (FileNotFoundException ignored) {
            // A missing file counts as a completed read and yields an empty map.
            sEverRead = true;
        } catch (Throwable t) {
            // Any other failure returns null and leaves sEverRead unchanged.
            return null;
        }
        return conf;
    }

    public static void readNow() {
        Context ctx = sHostCtx != null ? sHostCtx : currentContext();
        // readAll gives an empty map on error, which then triggers the fallback.
        Map<String, String> conf = ctx == null ? new LinkedHashMap<>() : HostConfig.readAll(ctx);

        // 宿主 prefs 为空时回退 remote file，并写回宿主。
        if (conf.isEmpty() && ctx != null) {
            Map<String, String> legacy = readFromRemoteFile();
            if (legacy != null && !legacy.isEmpty()) {
                HostConfig.putAll(ctx, legacy);
                if (!sSourceLogged) {
                    sSourceLogged = true;
                    ObvotorLog.i("配置来源: 从 remote file 迁移 " + legacy.size() + " 项到宿主");
                }
                conf = legacy;
            }
        }

        if (conf.isEmpty()) {
            if (!sSourceLogged) {
                sSourceLogged = true;
                ObvotorLog.i("配置来源: 空配置（全部默认开启）ctx=" + (ctx != null));
            }
            conf = new LinkedHashMap<>();
        } else if (!sSourceLogged) {
            sSourceLogged = true;
            ObvotorLog.i("配置来源: 宿主 SharedPreferences（" + conf.size() + " 项）");
        }

        apply(conf);
        // Without a Context the read is not marked done, so refreshIfStale keeps retrying.
        if (ctx != null) sEverRead = true;
    }

    /** 读取前调。未就绪 / 过期 → readNow。 */
    public static void refreshIfStale() {
        long now = SystemClock.elapsedRealtime();
        // Example: with a read at 10000 ms, a call at 11500 returns at once, and a call at 12000
        // reloads.
        if (sEverRead && (now - sLastCheck) < TTL_MS) return;
        sLastCheck = now;
        readNow();
    }

    /** 配置作用域（始终为共享）。 */
    public static String scope() {
        return SCOPE_SHARED;
    }

    public static void setPackage(String pkg) {
        sPackage = pkg == null ? "" : pkg;
    }

    /** 日志用摘要。 */
    public static String summary() {
        int on = 0;
        // The count covers switches with value true; the denominator is the fixed key count.
        for (Boolean v : switches.values()) if (v) on++;
        return "scope=" + scope() + " switches=" + on + "/" + SWITCH_KEYS.length + " refresh=" + refresh + " tabs=" + hiddenTabs;
    }

    private static String value(Map<String, String> conf, String key) {
        // Looks up "shared.key" before the bare key, so {"shared.ad.feed":"0", "ad.feed":"1"}
        // yields "0".
        String scoped = conf.get(scope() + "." + key);
        if (scoped == null && !SCOPE_SHARED.equals(scope())) {
            scoped = conf.get(SCOPE_SHARED + "." + key);
        }
        return scoped == null ? conf.get(key) : scoped;
    }

    /** 当前宿主 versionName/Code；取不到返回 "?"。 */
    public static String versionTag(ApplicationInfo ai) {
        try {
            Context ctx = hostContext();
            if (ctx == null || ai == null) return "?";
            // Any exception, including an unknown package, falls through to "?".
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ai.packageName, 0);
            return pi.versionName + "/" + pi.versionCode;
        } catch (Throwable ignored) {
        }
        return "?";
    }
}
