/*
 * When run, calls one of three static actions that take no arguments, chosen by kind, so each can
 * be scheduled without a capturing lambda.
 */
package unnamed;

import dev.obvotor.module.ObvotorModule;
import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.ui.SettingsActivity;

public final class StartupTask implements Runnable {
    public final int kind;

    public StartupTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // kind is final, so every run of the same instance repeats the same action.
        switch (kind) {
            case 0:
                ObvotorModule.logPerfStatsPeriodically();
                return;
            case 1:
                InHostPanel.killHost();
                return;
            default:
                SettingsActivity.doNothing();
                return;
        }
    }
}
