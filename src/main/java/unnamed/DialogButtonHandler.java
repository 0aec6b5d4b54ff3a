/*
 * Click listener that ties a dialog to one of five button handlers across InHostPanel, ScanDialog
 * and UiKit, chosen by kind, and passes the dialog and clicked view straight through.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.ui.ScanDialog;
import dev.obvotor.module.ui.UiKit;

public final class DialogButtonHandler implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    public DialogButtonHandler(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Kinds 0 to 3 each map to one handler; the mapping is fixed by the constructor
            // argument.
            case 0:
                InHostPanel.dismissDialog(dialog, view);
                return;
            case 1:
                ScanDialog.onDismissClick(dialog, view);
                return;
            case 2:
                ScanDialog.onCloseClick(dialog, view);
                return;
            case 3:
                UiKit.dismissConfirm(dialog, view);
                return;
            // Any value outside 0 to 3, including negatives, goes to the viewer handler.
            default:
                UiKit.dismissViewer(dialog, view);
                return;
        }
    }
}
