/*
 * Click listener that toggles a UiSchema group inside an in-host dialog, using the activity,
 * dialog, container, group and enabled flag captured at construction. Kind 0 is meant for a row
 * and any other kind for a button; both branches pass the same captured state plus the clicked
 * view.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.UiSchema;

public final class GroupClickHandler implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Dialog dialog;
    public final ViewGroup container;
    public final UiSchema.Group group;
    /**
     * Set once in the constructor, so every click passes this same value, whatever the group's
     * state is at click time.
     */
    public final boolean enabled;

    public GroupClickHandler(Activity activity, Dialog dialog, ViewGroup container, UiSchema.Group group, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.container = container;
        this.group = group;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                InHostPanel.toggleGroupFromRow(activity, dialog, container, group, enabled, view);
                return;
            default:
                InHostPanel.toggleGroupFromButton(activity, dialog, container, group, enabled, view);
                return;
        }
    }
}
