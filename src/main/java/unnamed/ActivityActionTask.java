/*
 * Holds an Activity and, when run, performs one of six actions on it from the in-host panel or the
 * settings entry hooks, chosen by kind, so the action can be posted and run later. Kinds 0 to 4
 * each select a fixed action, and any other value attaches the settings entry.
 */
package unnamed;

import android.app.Activity;

import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.hooks.KylinSettingsEntry;
import dev.obvotor.module.hooks.NativeSettingsEntry;
import dev.obvotor.module.hooks.SettingsEntryHook;

public final class ActivityActionTask implements Runnable {
    public final int kind;
    public final Activity activity;

    public ActivityActionTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                InHostPanel.copyEffDetail(activity);
                return;
            case 1:
                InHostPanel.restartHostNow(activity);
                return;
            // Kinds 2 and 3 both call KylinSettingsEntry: 2 when the activity is ready and 3 to
            // show its panel.
            case 2:
                KylinSettingsEntry.onActivityReady(activity);
                return;
            case 3:
                KylinSettingsEntry.showPanel(activity);
                return;
            case 4:
                NativeSettingsEntry.showPanelIfAlive(activity);
                return;
            // Every kind above 4, or below 0, attaches the settings entry hook.
            default:
                SettingsEntryHook.attachWhenReady(activity);
                return;
        }
    }
}
