/*
 * Accumulates process-wide counters in AtomicLongs. recordRewrite tallies each rewrite call with
 * its duration, hit count and whether it walked. The public DEX_* counters are added to directly
 * by callers. summary formats all of them into one log line, converting nanoseconds to
 * microseconds or milliseconds.
 */
package dev.obvotor.module;

import java.util.concurrent.atomic.AtomicLong;

/** 全局性能计数器。 */
public final class PerfStats {
    public static final AtomicLong REWRITE_CALLS = new AtomicLong();
    public static final AtomicLong REWRITE_WALKS = new AtomicLong();
    public static final AtomicLong REWRITE_NANOS = new AtomicLong();
    public static final AtomicLong REWRITE_MAX_NANOS = new AtomicLong();
    public static final AtomicLong REWRITE_HITS = new AtomicLong();
    public static final AtomicLong DEX_NANOS = new AtomicLong();
    public static final AtomicLong DEX_FILES = new AtomicLong();
    public static final AtomicLong DEX_BYTES = new AtomicLong();

    private PerfStats() {}

    /**
     * nanos is a duration in nanoseconds; a hits value of zero or below adds nothing to
     * REWRITE_HITS.
     */
    public static void recordRewrite(long nanos, int hits, boolean walked) {
        REWRITE_CALLS.incrementAndGet();
        if (walked) REWRITE_WALKS.incrementAndGet();
        REWRITE_NANOS.addAndGet(nanos);
        if (hits > 0) REWRITE_HITS.addAndGet(hits);
        // CAS max（失败时再尝试一次）
        long cur = REWRITE_MAX_NANOS.get();
        if (nanos > cur && !REWRITE_MAX_NANOS.compareAndSet(cur, nanos)) {
            REWRITE_MAX_NANOS.compareAndSet(REWRITE_MAX_NANOS.get(), Math.max(nanos, REWRITE_MAX_NANOS.get()));
        }
    }

    /** 一行摘要。 */
    public static String summary() {
        long calls = REWRITE_CALLS.get();
        long walks = REWRITE_WALKS.get();
        long nanos = REWRITE_NANOS.get();
        long max = REWRITE_MAX_NANOS.get();
        long dex = DEX_NANOS.get();
        long files = DEX_FILES.get();
        long bytes = DEX_BYTES.get();
        // Integer division truncates: 3,000,000 ns over 2 calls gives avg=1500us and total=3ms,
        // and 5,242,880 bytes shows as 5MB.
        return "perf: gson=" + calls + " walks=" + walks
                + " hits=" + REWRITE_HITS.get()
                + " avg=" + (calls == 0 ? 0 : (nanos / calls / 1000)) + "us"
                + " max=" + (max / 1000) + "us"
                + " total=" + (nanos / 1_000_000) + "ms"
                + " | dex=" + (dex / 1_000_000) + "ms/" + files + "files/" + (bytes / 1024 / 1024) + "MB";
    }
}
