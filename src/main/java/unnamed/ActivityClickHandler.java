/*
 * Click listener that passes a captured Activity and the clicked view to one of three InHostPanel
 * handlers, chosen by kind.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import dev.obvotor.module.InHostPanel;

public final class ActivityClickHandler implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityClickHandler(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                InHostPanel.openSettingsApp(activity, view);
                return;
            case 1:
                InHostPanel.confirmCloseApp(activity, view);
                return;
            // Any kind besides 0 and 1 lands here, so the detail view is what an unexpected value
            // opens.
            default:
                InHostPanel.showEffDetail(activity, view);
                return;
        }
    }
}
