/*
 * Accepts status pushes from a hooked host and stores each blob with StatusStore.save under its
 * package. A broadcast is dropped unless its action and token match and both the package and blob
 * extras are present. The package must also be in Constants.TARGET_PACKAGES. Any exception is
 * swallowed, so onReceive never throws.
 */
package dev.obvotor.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收宿主推来的状态（extra 为 pkg + blob），存入 {@code StatusStore}。
 *
 * token 校验：设备上任何 app 都可发同 action 广播，token 用于过滤伪造的推送。
 */
public class StatusReceiver extends BroadcastReceiver {
    public static final String ACTION = "dev.obvotor.STATUS_PUSH";
    public static final String EXTRA_PKG = "pkg";
    public static final String EXTRA_BLOB = "blob";
    public static final String EXTRA_TOKEN = "token";
    public static final String TOKEN = "obvotor-v1";

    @Override
    public void onReceive(Context ctx, Intent i) {
        try {
            if (i == null || !ACTION.equals(i.getAction())) return;
            // A missing token extra reads as null and fails this equality check.
            if (!TOKEN.equals(i.getStringExtra(EXTRA_TOKEN))) return;
            String pkg = i.getStringExtra(EXTRA_PKG);
            String blob = i.getStringExtra(EXTRA_BLOB);
            if (pkg == null || blob == null) return;
            // 只接纳目标包的状态
            if (!Constants.TARGET_PACKAGES.contains(pkg)) return;

            StatusStore.save(ctx, pkg, blob);
        } catch (Throwable ignored) {
        }
    }
}
