/*
 * Wraps one private SharedPreferences file in the host process and stores every value as a string.
 * Booleans are "1" versus anything else. Each method returns its default, false or an empty map
 * when the Context is null or any Throwable is thrown. HookPrefs reads through readAll and writes
 * migrated entries through putAll.
 */
package dev.obvotor.module;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 宿主进程侧的 {@code SharedPreferences} 小助手；值一律按字符串存取，
 * 无 {@code Context} 或出错时静默降级。
 */
public final class HostConfig {

    /** sp 文件名。 */
    public static final String PREF_NAME = "obvotor_conf";

    private HostConfig() {}

    public static boolean getBool(Context ctx, String key, boolean def) {
        try {
            if (ctx == null) return def;
            String v = prefs(ctx).getString(key, null);
            // "1" gives true, "0" or "true" gives false, and a missing key gives def.
            return v == null ? def : "1".equals(v);
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean put(Context ctx, String key, String value) {
        try {
            if (ctx == null) return false;
            // commit writes synchronously and returns whether the write succeeded.
            return prefs(ctx).edit().putString(key, value).commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean putAll(Context ctx, Map<String, String> kv) {
        try {
            if (ctx == null) return false;
            SharedPreferences.Editor ed = prefs(ctx).edit();
            for (Map.Entry<String, String> e : kv.entrySet()) ed.putString(e.getKey(), e.getValue());
            // All entries go through one editor and a single commit.
            return ed.commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 读全部配置为 字符串->字符串（值一律转字符串，上层自己再解析）。 */
    public static Map<String, String> readAll(Context ctx) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            if (ctx == null) return out;
            for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                // Non-string values are stringified, so an Integer 1 becomes "1"; a null value
                // becomes "".
                out.put(k, v == null ? "" : String.valueOf(v));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }
}
