/*
 * Plain dialogs built in code, shared by the module app and the in-host panel (which has none of
 * the module's resources): a confirm dialog and a text viewer with one action button.
 */
package dev.obvotor.module.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.DialogButtonHandler;
import unnamed.DialogClickAction;

public final class UiKit {

    private UiKit() {}

    /** 确认框：确定后执行 run。 */
    public static Dialog confirm(Context ctx, String title, String message, Runnable run) {
        // The dialog is already showing when it is returned. Title, message and both buttons are
        // built in code, so no resources are needed.
        Dialog d = new Dialog(ctx);
        d.setTitle(title);
        LinearLayout box = column(ctx);
        box.addView(text(ctx, message));
        LinearLayout bar = new LinearLayout(ctx);
        bar.addView(button(ctx, "取消", new DialogButtonHandler(d, 3)));
        bar.addView(button(ctx, "确定", new DialogClickAction(d, run, 0)));
        box.addView(bar);
        d.setContentView(box);
        d.show();
        return d;
    }

    /** 文本查看框：可滚动正文、关闭与一个动作按钮。 */
    public static Dialog viewer(Context ctx, String title, String body, String actionLabel, Runnable action) {
        // The body text is fixed when the viewer opens; the dialog never updates it.
        Dialog d = new Dialog(ctx);
        d.setTitle(title);
        LinearLayout box = column(ctx);
        ScrollView scroll = new ScrollView(ctx);
        TextView tv = text(ctx, body);
        // Selectable text lets the user copy part of the body without using the action button.
        tv.setTextIsSelectable(true);
        scroll.addView(tv);
        // A height of 0 with weight 1 keeps the button bar visible under a long body.
        box.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(ctx);
        bar.addView(button(ctx, "关闭", new DialogButtonHandler(d, 4)));
        bar.addView(button(ctx, actionLabel, new DialogClickAction(d, action, 1)));
        box.addView(bar);
        d.setContentView(box);
        d.show();
        return d;
    }

    public static void dismissConfirm(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void dismissViewer(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void confirmDismissAndRun(Dialog dialog, Runnable run, View view) {
        // The dialog is dismissed before run is called, so anything run does, such as opening
        // another dialog or ending the process, happens with this one gone. A null Runnable just
        // closes the dialog.
        dialog.dismiss();
        if (run != null) run.run();
    }

    public static void viewerDismissAndRun(Dialog dialog, Runnable action, View view) {
        // This follows the same order as confirmDismissAndRun: dismiss first, then run the action
        // if it is not null.
        dialog.dismiss();
        if (action != null) action.run();
    }

    static LinearLayout column(Context ctx) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        // The 16 dp padding becomes pixels through dp; for example, density 2.625 gives
        // Math.round(42.0) = 42 px.
        int p = dp(ctx, 16);
        box.setPadding(p, p, p, p);
        return box;
    }

    static TextView text(Context ctx, String s) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        return tv;
    }

    static Button button(Context ctx, String label, View.OnClickListener l) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setOnClickListener(l);
        return b;
    }

    static int dp(Context ctx, int v) {
        // The result is rounded to the nearest pixel; for example, 16 dp at density 1.5 gives 24
        // px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
