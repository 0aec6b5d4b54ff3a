/*
 * Sends each message to up to three sinks: the framework log once attach has been called, logcat,
 * and a "obvotor.log" file in the app's files directory. Until attachContext sets that file, file
 * lines are queued in memory, up to 400 of them, and written out on attach. The sPending lock
 * guards both the queue and the assignment of sLogFile. Debug messages are dropped unless verbose
 * is on; info, warn and error messages always go out.
 */
package dev.obvotor.module;

import android.content.Context;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayDeque;

/**
 * 极简日志：有 {@link XposedInterface} 时经框架输出，同时写 logcat，并落盘到应用 files 目录。
 */
public final class ObvotorLog {

    private ObvotorLog() {}

    /**
     * Volatile so that a logger call on any thread sees the interface set by attach.
     */
    private static volatile XposedInterface sXposed;
    /**
     * Starts true, so debug output is on until setVerbose(false) is called.
     */
    private static volatile boolean sVerbose = true;
    /** 日志落盘文件；拿到 Context 之前的日志先进缓冲。 */
    private static volatile File sLogFile;
    private static final ArrayDeque<String> sPending = new ArrayDeque<>();
    /**
     * 256 * 1024 = 262144 bytes.
     */
    private static final long MAX_LOG_BYTES = 256 * 1024; // 超过即删除重写

    /** 设置框架日志接口。 */
    public static void attach(XposedInterface xposed) {
        sXposed = xposed;
    }

    /** 拿到进程 Context 后调用：日志文件落到应用数据目录并补写缓冲。 */
    public static void attachContext(Context ctx) {
        // With a null context the file stays unset and lines keep being queued.
        if (ctx == null) return;
        try {
            File lf = new File(ctx.getFilesDir(), "obvotor.log");
            // Holding the lock while setting the file and draining the queue keeps appendFile from
            // adding to the queue during the flush.
            synchronized (sPending) {
                sLogFile = lf;
                if (!sPending.isEmpty()) {
                    // Opened in append mode, so earlier content stays; if a write throws, the
                    // lines already polled are lost but the file stays set.
                    FileWriter fw = new FileWriter(lf, true);
                    while (!sPending.isEmpty()) fw.write(sPending.poll());
                    fw.close();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void appendFile(String line) {
        File lf;
        // Each line is prefixed with System.currentTimeMillis() and ends with a newline.
        String stamped = System.currentTimeMillis() + " " + line + "\n";
        synchronized (sPending) {
            // Read under the lock, so a line is never queued after attachContext drained the queue.
            lf = sLogFile;
            if (lf == null) {
                // 还没拿到 Context：先进缓冲，attachContext 时补写；上限 400 条。
                if (sPending.size() < 400) sPending.add(stamped);
                return;
            }
        }
        try {
            // Size is checked before writing, so the file can grow a little past the limit and is
            // then deleted; the next open creates it fresh.
            if (lf.length() > MAX_LOG_BYTES) lf.delete(); // 轮转：覆盖式
            // Opens and closes the writer for every line, and any I/O error is ignored.
            FileWriter fw = new FileWriter(lf, true);
            fw.write(stamped);
            fw.close();
        } catch (Throwable ignored) {
        }
    }

    public static boolean isVerbose() {
        return sVerbose;
    }

    public static void setVerbose(boolean verbose) {
        sVerbose = verbose;
    }

    public static void d(String msg) {
        // 仅 verbose 时输出
        if (!sVerbose) return;
        emit(Log.DEBUG, msg, null);
    }

    public static void i(String msg) {
        emit(Log.INFO, msg, null);
    }

    public static void w(String msg) {
        emit(Log.WARN, msg, null);
    }

    public static void e(String msg, Throwable t) {
        emit(Log.ERROR, msg, t);
    }

    private static void emit(int level, String msg, Throwable t) {
        XposedInterface xp = sXposed;
        if (xp != null) {
            // The framework sink also gets the throwable.
            xp.log(level, TAG, msg, t);
        }
        // 同时输出到 logcat
        if (level == Log.DEBUG) {
            Log.d(TAG, msg);
        } else if (level == Log.ERROR) {
            // Only this branch passes the throwable to logcat; d, i and w always call emit with
            // null.
            Log.e(TAG, msg, t);
        } else if (level == Log.WARN) {
            Log.w(TAG, msg);
        } else {
            Log.i(TAG, msg);
        }
        // 落盘
        appendFile(level + "/" + TAG + ": " + msg + (t != null ? " (" + t + ")" : ""));
    }

    /**
     * Constants.TAG is a compile-time constant, so this field is inlined and already set for emit,
     * even though it is declared last.
     */
    private static final String TAG = Constants.TAG;
}
