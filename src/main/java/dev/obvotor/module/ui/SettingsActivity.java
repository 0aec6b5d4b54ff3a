/*
 * The module app's launcher screen, built in code: framework connection, each host's last status
 * and compatibility, the verbose switch, the clear-cache command (kept pending while no framework
 * is connected) and the scan dialog.
 */
package dev.obvotor.module.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import dev.obvotor.module.Constants;
import dev.obvotor.module.StatusStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.XposedServiceClient;

public class SettingsActivity extends Activity {

    /**
     * These three views are created in onCreate, and onResume refills or rebinds them on every
     * resume.
     */
    private LinearLayout statusBox;
    private Switch verbose;
    private TextView clearHint;

    /**
     * Only the fixed layout is built here. The framework line, the host rows and the switch state
     * are all filled in by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = UiKit.column(this);
        statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(statusBox);
        verbose = new Switch(this);
        verbose.setText("详细日志");
        root.addView(verbose);
        // The clear-cache command goes through a confirm dialog first.
        root.addView(UiKit.button(this, "清除宿主缓存", v -> UiKit.confirm(this, "清除缓存",
                "下次启动宿主时清空其缓存目录。", this::clearCache)));
        clearHint = UiKit.text(this, "");
        root.addView(clearHint);
        root.addView(UiKit.button(this, "兼容性扫描", v -> ScanDialog.show(this)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status is pulled from the framework before the rows are drawn, so they show the latest
        // status.
        StatusStore.pullFromFramework(this);
        statusBox.removeAllViews();
        XposedServiceClient s = SettingsStore.service();
        statusBox.addView(UiKit.text(this, s == null ? "框架：未连接"
                : "框架：已连接 " + s.getFrameworkName() + " v" + s.getVersion()));
        for (String pkg : Constants.TARGET_PACKAGES) {
            statusBox.addView(UiKit.text(this, describe(pkg, StatusStore.get(this, pkg))));
        }
        // The listener is removed before setChecked, so loading the stored value does not write it
        // back through setVerbose. It is re-attached afterwards.
        verbose.setOnCheckedChangeListener(null);
        verbose.setChecked(StatusStore.verboseEnabled(this));
        verbose.setOnCheckedChangeListener((b, on) -> StatusStore.setVerbose(this, on));
    }

    private static String describe(String pkg, StatusStore.Host h) {
        // An empty package field means no status has been received for this host.
        if (h.pkg.isEmpty()) return pkg + "\n  尚未收到状态";
        // The receive time is formatted with Locale.ROOT in the device's default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(h.time));
        return pkg + "  " + h.version + " (" + h.code + ")"
                + (StatusStore.inCompat(pkg, h.version) ? "  兼容" : "  未验证版本")
                + "\n  " + time + " · " + h.framework + " API " + h.api
                + "\n  " + h.summary;
    }

    private void clearCache() {
        // If sending fails, the request is stored as pending. SettingsStore.onServiceBind sends it
        // later and clears the flag only if that send succeeds.
        if (StatusStore.requestClearCache(this)) {
            clearHint.setText("已发送清除指令");
        } else {
            StatusStore.setPendingClear(this, true);
            clearHint.setText("框架未连接，已记下，连接后发送");
        }
    }

    public static void doNothing() {
    }
}
