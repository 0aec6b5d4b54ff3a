/*
 * Click listener for settings entry points: kind picks one of four static handlers and decides how
 * target is cast.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.hooks.KylinSettingsEntry;
import dev.obvotor.module.hooks.SettingsEntryHook;

public final class SettingsClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SettingsClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Kinds 0 to 2 need target to be a Runnable, which is passed on with the clicked
                // view.
                InHostPanel.runTextClick((Runnable) target, view);
                return;
            case 1:
                InHostPanel.runCardClick((Runnable) target, view);
                return;
            case 2:
                KylinSettingsEntry.runRowAction((Runnable) target, view);
                return;
            default:
                // Every other kind needs a Context target instead, so a Runnable here throws
                // ClassCastException.
                SettingsEntryHook.onRowClicked((Context) target, view);
                return;
        }
    }
}
