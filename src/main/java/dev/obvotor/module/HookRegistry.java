package dev.obvotor.module;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ObvoTor 规则注册表（纯 Java，不依赖 xp）。
 *
 * 每个规则键登记三态：
 *  <ul>
 *   <li>{@link #MOUNTED}：已挂载但尚未命中</li>
 *   <li>{@link #HIT}：已命中</li>
 *   <li>{@link #SKIP}：未安装，可携带原因</li>
 *  </ul>
 *
 * 另记累计命中数（{@link #hitsOf}）与跳过原因（{@link #reasonOf}）。
 */
public final class HookRegistry {

    public static final String MOUNTED = "mounted";

    public static final String HIT = "hit";

    public static final String SKIP = "skip";

    /** 进程内注册表（ConcurrentHashMap，线程安全）。 */
    private static final Map<String, Entry> MAP = new ConcurrentHashMap<>();

    private HookRegistry() {}

    /** 该规则键是否可用（mounted 或 hit）；null 视为可用。 */
    public static boolean available(String key) {
        if (key == null) return true;
        String s = stateOf(key);
        return MOUNTED.equals(s) || HIT.equals(s);
    }

    /** 运行期 hook id 前缀 → cap 键；无匹配返回 null。 */
    public static String capOfHookId(String hid) {
        if (hid == null) return null;
        if (hid.startsWith("obvotor.splash.")) return "ad.splash";
        if (hid.startsWith("obvotor.extra.")) return "ad.gate";
        // purify 家族：去掉 obvotor.purify. 前缀后，取与 PURIFY_CAP_KEYS（去掉 purify. 前缀）最长前缀匹配的键。
        if (hid.startsWith("obvotor.purify.")) {
            String b = hid.substring("obvotor.purify.".length());
            String best = null;
            int bestLen = -1;
            for (String c : Constants.PURIFY_CAP_KEYS) {
                String pfx = c.substring("purify.".length());
                if (b.startsWith(pfx) && pfx.length() > bestLen) {
                    bestLen = pfx.length();
                    best = c;
                }
            }
            if (best != null) return best;
        }
        if (hid.startsWith("obvotor.quality.")) return "play.quality";
        if (hid.startsWith("obvotor.speed.")) return "play.speed";
        if (hid.startsWith("obvotor.tab.")) return "tabs";
        if (hid.startsWith("obvotor.refresh.")) return "refresh";
        return null;
    }

    /** 记一次命中（累计）；原先不存在则按 HIT 登记。 */
    public static void hit(String key) {
        Entry e = MAP.get(key);
        if (e == null) {
            e = new Entry(key, HIT, null);
            e.hits.incrementAndGet();
            // When another thread put the key first, the hit is counted again on its entry.
            if (MAP.putIfAbsent(key, e) != null) hit(key);
        } else {
            e.hits.incrementAndGet();
            if (!HIT.equals(e.state)) e.state = HIT;
        }
    }

    /** 按 hook id 映射到 cap 键后记命中。 */
    public static void hitById(String hid) {
        String cap = capOfHookId(hid);
        if (cap != null) hit(cap);
    }

    /** 查累计命中；未登记返回 0。 */
    public static int hitsOf(String key) {
        Entry e = MAP.get(key);
        return e == null ? 0 : e.hits.get();
    }

    /** 登记为已挂载（清空 reason；已有命中则保持 hit）。 */
    public static void mounted(String key) {
        Entry e = MAP.get(key);
        // putIfAbsent hands back an entry another thread put first, which is then updated below.
        if (e == null) e = MAP.putIfAbsent(key, new Entry(key, MOUNTED, null));
        if (e != null) {
            synchronized (e) {
                e.reason = null;
                e.state = e.hits.get() > 0 ? HIT : MOUNTED;
            }
        }
    }

    /** 已挂载 + 命中的条数。 */
    public static int mountedCount() {
        int n = 0;
        for (Entry e : MAP.values()) {
            if (MOUNTED.equals(e.state) || HIT.equals(e.state)) n++;
        }
        return n;
    }

    /** 取跳过原因；不存在返回「未安装（未登记）」。 */
    public static String reasonOf(String key) {
        Entry e = MAP.get(key);
        return e == null ? "未安装（未登记）" : e.reason;
    }

    /** 将某键登记为跳过并附原因；已登记的跳过项只补空原因。 */
    public static void skip(String key, String reason) {
        Entry e = MAP.get(key);
        // putIfAbsent hands back an entry another thread put first, which is then updated below.
        if (e == null) e = MAP.putIfAbsent(key, new Entry(key, SKIP, reason));
        if (e != null) {
            synchronized (e) {
                if (!SKIP.equals(e.state)) {
                    // 已挂载/命中的键不改动
                    return;
                }
                if (e.reason == null || e.reason.isEmpty()) e.reason = reason;
            }
        }
    }

    /** 当前为 SKIP 的条数。 */
    public static int skippedCount() {
        int n = 0;
        for (Entry e : MAP.values()) {
            if (SKIP.equals(e.state)) n++;
        }
        return n;
    }

    /** 拍快照。 */
    public static Map<String, Entry> snapshot() {
        return new LinkedHashMap<>(MAP);
    }

    /** 取某键当前状态；不存在按 SKIP。 */
    public static String stateOf(String key) {
        Entry e = MAP.get(key);
        return e == null ? SKIP : e.state;
    }

    /** 注册状态项。 */
    public static final class Entry {

        public final String key;

        volatile String state;

        volatile String reason;

        final AtomicInteger hits = new AtomicInteger();

        public Entry(String key, String state, String reason) {
            this.key = key;
            this.state = state;
            this.reason = reason;
        }

        /** 该规则键累计命中数（每次 hit() 一递增）。 */
        public int hits() {
            return hits.get();
        }

        public String reason() {
            return reason;
        }

        public String state() {
            return state;
        }
    }
}
