/*
 * Click listener that passes a captured dialog and Runnable, with the clicked view, to one of two
 * UiKit helpers: kind 0 picks the confirm helper and any other kind the viewer helper.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import dev.obvotor.module.ui.UiKit;

public final class DialogClickAction implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;
    public final Runnable action;

    public DialogClickAction(Dialog dialog, Runnable action, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                UiKit.confirmDismissAndRun(dialog, action, view);
                return;
            // Every kind except 0, including negative values, takes this branch.
            default:
                UiKit.viewerDismissAndRun(dialog, action, view);
                return;
        }
    }
}
