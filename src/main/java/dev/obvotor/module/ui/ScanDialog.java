/*
 * Scan dialog of the module app: for each target host, the installed version, whether that version
 * is in the compatible list, and each key of the host's last status with state, hits and reason.
 */
package dev.obvotor.module.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import dev.obvotor.module.Constants;
import dev.obvotor.module.StatusStore;

import java.util.Map;

import unnamed.DialogButtonHandler;

public final class ScanDialog {

    private ScanDialog() {}

    public static Dialog show(Context ctx) {
        Dialog d = new Dialog(ctx);
        d.setTitle("兼容性扫描");
        LinearLayout box = UiKit.column(ctx);
        ScrollView scroll = new ScrollView(ctx);
        // The report is built once, at show time; the dialog does not refresh while it is open.
        scroll.addView(UiKit.text(ctx, report(ctx)));
        box.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(ctx);
        bar.addView(UiKit.button(ctx, "完成", new DialogButtonHandler(d, 1)));
        bar.addView(UiKit.button(ctx, "关闭", new DialogButtonHandler(d, 2)));
        box.addView(bar);
        d.setContentView(box);
        d.show();
        return d;
    }

    static String report(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // The scan covers every target package, whether or not it is installed. The last stored
        // status is listed even for a package that is not installed.
        for (String pkg : Constants.TARGET_PACKAGES) {
            sb.append(pkg).append('\n');
            String version = null;
            // A missing package throws here and leaves version null. A package with a null
            // versionName is also reported as "未安装".
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, 0);
                version = pi.versionName;
            } catch (Exception ignored) {
            }
            if (version == null) {
                sb.append("  未安装\n");
            } else {
                sb.append("  已安装 ").append(version)
                        .append(StatusStore.inCompat(pkg, version) ? "（兼容）" : "（未验证版本）").append('\n');
            }
            StatusStore.Host h = StatusStore.get(ctx, pkg);
            // Empty keys print "尚无状态", and the loop below then adds no lines.
            if (h.keys.isEmpty()) sb.append("  尚无状态\n");
            for (Map.Entry<String, String[]> e : h.keys.entrySet()) {
                String[] v = e.getValue();
                // v holds {state, reason, hits}, in the order publishStatusFor writes it. Only the
                // reason is optional, and it is skipped when empty.
                sb.append("  ").append(Constants.labelOf(e.getKey())).append(": ").append(v[0])
                        .append(" 命中 ").append(v[2]);
                if (!v[1].isEmpty()) sb.append(" · ").append(v[1]);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public static void onDismissClick(Dialog dialog, View view) {
        // This and onCloseClick both just dismiss the dialog.
        dialog.dismiss();
    }

    public static void onCloseClick(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
