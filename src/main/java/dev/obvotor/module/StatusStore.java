/*
 * Keeps per-package status strings in a local SharedPreferences file, together with a
 * pending-clear flag, and reaches the framework-hosted preferences through SettingsStore.service()
 * to pull status and write commands. pullFromFramework copies each target package's remote string
 * into the local file through save, and get reads it back through decode. A status string is built
 * by encode: eight top-level fields, then one record per key. Every framework call catches any
 * Throwable and falls back to a default: false for writes, true for the verbose flag.
 */
package dev.obvotor.module;

import android.content.Context;
import android.content.SharedPreferences;

import dev.obvotor.module.ui.SettingsStore;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.XposedServiceClient;

/**
 * 两条数据通道：
 *
 *  - 状态：本地 SharedPreferences（按包名存一条编码串），可从框架托管 prefs 拉取。
 *  - 指令：写在框架托管 prefs（[SettingsStore.service]）的 [#REMOTE_COMMANDS] 里。没框架时静默不生效。
 */
public final class StatusStore {

    private StatusStore() {
    }

    /** 状态所在的 prefs 名。 */
    public static final String REMOTE_STATUS = "obvotor_status";
    /** 下行指令所在的 prefs 名。 */
    public static final String REMOTE_COMMANDS = "obvotor_commands";

    /**
     * The local file has the same name as the remote status prefs, but it is a separate store
     * opened from the Context, not from the service client.
     */
    private static final String PREFS_NAME = REMOTE_STATUS;
    /**
     * Per-package entries are stored as "host." plus the package name, so they cannot collide with
     * PENDING_CLEAR_KEY in the same file.
     */
    private static final String HOST_PREFIX = "host.";
    // 「一键清除缓存」的待执行标记。
    private static final String PENDING_CLEAR_KEY = "pending_clear";
    // 下行指令（写在 [REMOTE_COMMANDS]）：verbose 开关，默认开。
    private static final String CMD_VERBOSE = "verbose";

    /**
     * The separators are control characters, and san replaces them in every text field, so text
     * cannot add extra records or fields.
     */
    private static final char RECORD_SEPARATOR = (char) 0x02;
    private static final char FIELD_SEPARATOR = (char) 0x01;
    private static final char INNER_SEPARATOR = (char) 0x03;

    /** 解析后的状态记录。 */
    public static final class Host {
        public String pkg = "";
        public String version = "";
        public int code;
        public long time;
        public String framework = "";
        public int api;
        public String process = "";
        public String summary = "";
        /**
         * Maps each key to up to three strings; decode always fills all three, defaulting the last
         * to "0". Insertion order is kept, so encode writes keys in the order decode read them.
         */
        public final Map<String, String[]> keys = new LinkedHashMap<>();
    }

    public static void save(Context context, String pkg, String data) {
        // Null arguments are ignored without a write; commit runs synchronously, and its result is
        // discarded.
        if (context == null || pkg == null || data == null) return;
        sp(context).edit().putString(HOST_PREFIX + pkg, data).commit();
    }

    public static void clear(Context context, String pkg) {
        sp(context).edit().remove(HOST_PREFIX + pkg).commit();
    }

    public static Host get(Context context, String pkg) {
        // A missing entry reads as "", so callers get an empty Host with default fields rather
        // than null.
        return decode(sp(context).getString(HOST_PREFIX + pkg, ""));
    }

    public static void clearAll(Context context) {
        // Wipes the whole local file, including the pending-clear flag, not just the host entries.
        sp(context).edit().clear().commit();
    }

    /** 置位或复位「一键清除缓存」的待执行标记。 */
    public static void setPendingClear(Context context, boolean pending) {
        sp(context).edit().putBoolean(PENDING_CLEAR_KEY, pending).commit();
    }

    /** 是否有待执行的清除。 */
    public static boolean pendingClear(Context context) {
        return sp(context).getBoolean(PENDING_CLEAR_KEY, false);
    }

    /**
     * 从框架托管 prefs 取各目标包的最新状态并存到本地。
     * 没框架或无数据时静默跳过，保留上次的数据。
     */
    public static void pullFromFramework(Context ctx) {
        try {
            XposedServiceClient r = SettingsStore.service();
            if (r == null) return;
            SharedPreferences f = r.getSharedPreferences(REMOTE_STATUS);
            if (f == null) return;
            // Remote keys are bare package names, without the local "host." prefix; empty or
            // absent values are skipped, so older local data survives.
            for (String pkg : Constants.TARGET_PACKAGES) {
                String data = f.getString(pkg, "");
                if (data != null && !data.isEmpty()) save(ctx, pkg, data);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 一键「立即清除缓存」→ 在框架 remote prefs 的指令里写 clear=1。没框架时返回 false。
     */
    public static boolean requestClearCache(Context ctx) {
        try {
            XposedServiceClient r = SettingsStore.service();
            if (r == null) return false;
            SharedPreferences c = r.getSharedPreferences(REMOTE_COMMANDS);
            return c != null && c.edit().putString("clear", "1").commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 详细模式开关。默认开。 */
    public static boolean verboseEnabled(Context ctx) {
        try {
            XposedServiceClient r = SettingsStore.service();
            if (r == null) return true; // 没框架时取默认
            SharedPreferences c = r.getSharedPreferences(REMOTE_COMMANDS);
            // Verbose is off only when the stored value is exactly "0"; a missing value, any other
            // value, or null prefs all count as on.
            return c == null || !"0".equals(c.getString(CMD_VERBOSE, "1"));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** 把「详细模式」开关写进框架 remote prefs。 */
    public static boolean setVerbose(Context ctx, boolean on) {
        try {
            XposedServiceClient r = SettingsStore.service();
            if (r == null) return false;
            SharedPreferences c = r.getSharedPreferences(REMOTE_COMMANDS);
            // Writes "1" or "0", which are the values verboseEnabled compares against.
            return c != null && c.edit().putString(CMD_VERBOSE, on ? "1" : "0").commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // 编解码
    // ---------------------------------------------------------------------

    /**
     * 解析 encode 产出的串。宽松：数字解析失败记 0，字段不足的段被跳过。
     */
    public static Host decode(String data) {
        Host h = new Host();
        if (data == null || data.isEmpty()) return h;
        // String.split treats its argument as a regex, but these control characters have no regex
        // meaning, so each one splits literally.
        String[] records = data.split(String.valueOf(RECORD_SEPARATOR));
        // The limit -1 keeps trailing empty fields, such as an empty summary, so the top record
        // still has its eight parts.
        String[] top = records[0].split(String.valueOf(FIELD_SEPARATOR), -1);
        // A top record with fewer than eight parts leaves every top field at its default, but key
        // records are still read.
        if (top.length >= 8) {
            h.pkg = top[0];
            h.version = top[1];
            h.code = parseInt(top[2]);
            h.time = parseLong(top[3]);
            h.framework = top[4];
            h.api = parseInt(top[5]);
            h.process = top[6];
            h.summary = top[7];
        }
        for (int i = 1; i < records.length; i++) {
            String[] f = records[i].split(String.valueOf(INNER_SEPARATOR));
            // Records with fewer than three inner parts are dropped. For example, parts "k", "v",
            // "d" store keys["k"] = {"v", "d", "0"}.
            if (f.length >= 3) {
                h.keys.put(f[0], new String[]{
                        f[1], f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "0"});
            }
        }
        return h;
    }

    /** [Host] → 一条串。 */
    public static String encode(Host h) {
        StringBuilder out = new StringBuilder();
        // Numbers are appended without san because their decimal text cannot contain a separator
        // or a newline.
        out.append(san(h.pkg)).append(FIELD_SEPARATOR)
                .append(san(h.version)).append(FIELD_SEPARATOR)
                .append(h.code).append(FIELD_SEPARATOR)
                .append(h.time).append(FIELD_SEPARATOR)
                .append(san(h.framework)).append(FIELD_SEPARATOR)
                .append(h.api).append(FIELD_SEPARATOR)
                .append(san(h.process)).append(FIELD_SEPARATOR)
                .append(san(h.summary));
        for (Map.Entry<String, String[]> e : h.keys.entrySet()) {
            // Each value array needs at least one element; missing second and third elements are
            // written as "" and "0".
            String[] v = e.getValue();
            out.append(RECORD_SEPARATOR)
                    .append(san(e.getKey())).append(INNER_SEPARATOR)
                    .append(san(v[0])).append(INNER_SEPARATOR)
                    .append(san(v.length > 1 ? v[1] : "")).append(INNER_SEPARATOR)
                    .append(v.length > 2 ? v[2] : "0");
        }
        return out.toString();
    }

    /** 判断 「实际值」 是否处在 键 的默认期望内。 */
    public static boolean inCompat(String key, String actual) {
        // Returns false for a key absent from COMPAT or for a null or empty value; otherwise it
        // needs an exact equals match with one listed value.
        String[] expect = Constants.COMPAT.get(key);
        if (expect == null || actual == null || actual.isEmpty()) return false;
        for (String e : expect) if (e.equals(actual)) return true;
        return false;
    }

    /**
     * Null becomes "", and each separator or newline becomes a space, so decode sees the same
     * field count encode wrote.
     */
    private static String san(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEPARATOR, ' ')
                .replace(RECORD_SEPARATOR, ' ')
                .replace(INNER_SEPARATOR, ' ')
                .replace('\n', ' ');
    }

    private static int parseInt(String s) {
        try {
            // Trims first, so "12 " gives 12; catching Throwable also turns a null argument or
            // malformed text such as "x" into 0.
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
