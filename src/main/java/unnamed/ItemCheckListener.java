/*
 * Listener for checked-state changes that passes the item, activity, follow-up Runnable, button
 * and new state to InHostPanel; kind 0 handles tab toggles and any other kind handles switch
 * toggles.
 */
package unnamed;

import android.app.Activity;
import android.widget.CompoundButton;

import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.UiSchema;

public final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final UiSchema.Item item;
    public final Activity activity;
    public final Runnable action;

    public ItemCheckListener(UiSchema.Item item, Activity activity, Runnable action, int kind) {
        this.kind = kind;
        this.item = item;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                InHostPanel.onTabToggled(item, activity, action, button, checked);
                return;
            default:
                InHostPanel.onSwitchToggled(item, activity, action, button, checked);
                return;
        }
    }
}
