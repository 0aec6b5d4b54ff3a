/*
 * The switch panel that opens inside a host from the settings entry: a Dialog built in code over the
 * host activity (the host has none of the module's resources). Per UiSchema group its counts, a
 * group on/off and a switch or tab checkbox per item, all written to the host's config; a footer
 * with the effect detail, opening the module app, closing and restarting the host.
 */
package dev.obvotor.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import dev.obvotor.module.ui.UiKit;

import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.ActivityActionTask;
import unnamed.ActivityClickHandler;
import unnamed.DialogButtonHandler;
import unnamed.GroupClickHandler;
import unnamed.ItemCheckListener;
import unnamed.SettingsClickHandler;
import unnamed.StartupTask;
import unnamed.SupportedCapability;

public final class InHostPanel {

    /**
     * The class is never instantiated; every member is static and receives the activity, dialog or
     * list it works on as an argument.
     */
    private InHostPanel() {}

    /**
     * The panel is built on the host activity and shown before it returns. The layout stacks, top
     * to bottom: the hidden restart hint, the scrolling switch list, a restart card and a bar of
     * four buttons.
     */
    public static Dialog show(Activity a) {
        Dialog d = new Dialog(a);
        d.setTitle("净果设置");
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // The 12 dp padding is converted to pixels by dp. For example, a density of 2.75 gives
        // Math.round(33.0) = 33 px.
        int p = dp(a, 12);
        root.setPadding(p, p, p, p);
        TextView hint = new TextView(a);
        hint.setText("修改后重启应用生效（点此立即重启）");
        // The hint starts hidden. fill gives every item listener a Runnable that makes it visible,
        // so it only appears once an item has been changed.
        hint.setVisibility(View.GONE);
        hint.setOnClickListener(new SettingsClickHandler(new ActivityActionTask(a, 1), 0));
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        // The hint is kept as the list's tag so that fill, which only receives the list, can find
        // it again on every rebuild.
        list.setTag(hint);
        // This call must come after setTag. fill casts list.getTag() to TextView, and without the
        // tag its hint Runnable would have nothing to show.
        fill(a, d, list);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(list);
        root.addView(hint);
        // A height of 0 with weight 1 gives the scroll view whatever height is left after the
        // hint, the card and the bar. This keeps the footer on screen when the list is long.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView card = new TextView(a);
        card.setText("重启应用");
        card.setPadding(p, p, p, p);
        card.setOnClickListener(new SettingsClickHandler(new ActivityActionTask(a, 1), 1));
        root.addView(card);
        LinearLayout bar = new LinearLayout(a);
        bar.addView(button(a, "效果详情", new ActivityClickHandler(a, 2)));
        bar.addView(button(a, "打开模块", new ActivityClickHandler(a, 0)));
        bar.addView(button(a, "关闭应用", new ActivityClickHandler(a, 1)));
        bar.addView(button(a, "完成", new DialogButtonHandler(d, 0)));
        root.addView(bar);
        d.setContentView(root);
        d.show();
        return d;
    }

    /** 按 UiSchema 重建分组与开关。 */
    private static void fill(Activity a, Dialog d, ViewGroup list) {
        // Every group toggle calls fill again, so the old rows must be removed first or each
        // rebuild would add a second copy.
        list.removeAllViews();
        TextView hint = (TextView) list.getTag();
        Runnable showHint = () -> hint.setVisibility(View.VISIBLE);
        for (UiSchema.Group g : UiSchema.GROUPS) {
            // allOn sets both the button label and the value passed to the group handlers. A
            // fully-on group hands them false, to switch everything off; any other group hands
            // them true.
            boolean allOn = groupOn(g);
            TextView row = new TextView(a);
            // The row text looks like "title · desc\n支持 4/5 · 生效 3/5" for a five-item group. The
            // two counts come from UiSchema.supportedCount with SupportedCapability objects in
            // mode 0 and mode 1.
            row.setText(g.title + " · " + g.desc + "\n支持 "
                    + UiSchema.supportedCount(g, new SupportedCapability(a, 0)) + "/" + g.items.length
                    + " · 生效 " + UiSchema.supportedCount(g, new SupportedCapability(a, 1)) + "/" + g.items.length);
            row.setOnClickListener(new GroupClickHandler(a, d, list, g, !allOn, 0));
            list.addView(row);
            list.addView(button(a, allOn ? "全部关闭" : "全部开启", new GroupClickHandler(a, d, list, g, !allOn, 1)));
            for (UiSchema.Item it : g.items) {
                // An item of kind "tab" is a checkbox, checked when its key is in
                // HookPrefs.hiddenTabs, so checked means hidden. Any other kind is a switch,
                // checked when HookPrefs.isOn reports its key on.
                boolean tab = "tab".equals(it.kind);
                CompoundButton b = tab ? new CheckBox(a) : new Switch(a);
                b.setText(it.title + "\n" + it.desc);
                // Only keys[0] decides the displayed state, even for items that carry several
                // keys. The listener's mode, 0 or 1, follows the same tab test as the widget type.
                b.setChecked(tab ? HookPrefs.hiddenTabs.contains(it.keys[0]) : HookPrefs.isOn(it.keys[0]));
                b.setOnCheckedChangeListener(new ItemCheckListener(it, a, showHint, tab ? 0 : 1));
                list.addView(b);
            }
        }
    }

    /**
     * Returns true only if every key of every item is on, where a tab key counts as on when it is
     * hidden. A group with no items, or whose items have no keys, counts as on.
     */
    private static boolean groupOn(UiSchema.Group g) {
        for (UiSchema.Item it : g.items) {
            for (String k : it.keys) {
                if ("tab".equals(it.kind) ? !HookPrefs.hiddenTabs.contains(k) : !HookPrefs.isOn(k)) return false;
            }
        }
        return true;
    }

    private static void setGroup(Activity a, UiSchema.Group g, boolean on) {
        // The set is a copy, so HookPrefs.hiddenTabs stays unchanged until forceReload.
        // LinkedHashSet keeps the existing order and ignores adds of a key that is already
        // present.
        Set<String> tabs = new LinkedHashSet<>(HookPrefs.hiddenTabs);
        for (UiSchema.Item it : g.items) {
            for (String k : it.keys) {
                // A non-tab key is written to the host config as "1" or "0". A tab key is instead
                // added to the hidden set when on is true, or removed from it when on is false.
                if (!"tab".equals(it.kind)) HostConfig.put(a, k, on ? "1" : "0");
                else if (on) tabs.add(k);
                else tabs.remove(k);
            }
        }
        // The hidden tabs are stored as one comma-joined string; for example, {"a","b"} becomes
        // "a,b". It is rewritten even when the group has no tab items.
        HostConfig.put(a, HookPrefs.KEY_TABS_HIDDEN, String.join(",", tabs));
        // The reload lets the fill that follows read the new values through groupOn and the item
        // states.
        HookPrefs.forceReload();
    }

    public static void toggleGroupFromRow(Activity a, Dialog d, ViewGroup list, UiSchema.Group g, boolean on, View v) {
        // The group is written first, then the list is rebuilt so the counts, label and checked
        // states follow the new values.
        setGroup(a, g, on);
        fill(a, d, list);
    }

    public static void toggleGroupFromButton(Activity a, Dialog d, ViewGroup list, UiSchema.Group g, boolean on, View v) {
        // This does the same as toggleGroupFromRow: write the group, then rebuild the list.
        setGroup(a, g, on);
        fill(a, d, list);
    }

    public static void onSwitchToggled(UiSchema.Item it, Activity a, Runnable r, CompoundButton b, boolean on) {
        // The same value is written to every key of the item, while the widget's checked state
        // reads only keys[0].
        for (String k : it.keys) HostConfig.put(a, k, on ? "1" : "0");
        HookPrefs.forceReload();
        // r is the Runnable fill handed to the item listener, which makes the panel's restart hint
        // visible. It runs after the reload.
        r.run();
    }

    public static void onTabToggled(UiSchema.Item it, Activity a, Runnable r, CompoundButton b, boolean on) {
        Set<String> tabs = new LinkedHashSet<>(HookPrefs.hiddenTabs);
        // Only keys[0] is added or removed; on being true means the tab is hidden.
        if (on) tabs.add(it.keys[0]);
        else tabs.remove(it.keys[0]);
        HostConfig.put(a, HookPrefs.KEY_TABS_HIDDEN, String.join(",", tabs));
        HookPrefs.forceReload();
        r.run();
    }

    public static boolean isCapSupported(Activity a, String cap) {
        return HookRegistry.available(cap);
    }

    public static boolean isItemSupported(Activity a, String cap) {
        // A null capability counts as supported. Any other capability must have recorded at least
        // one hit in HookRegistry.
        return cap == null || HookRegistry.hitsOf(cap) > 0;
    }

    private static String effDetail() {
        StringBuilder sb = new StringBuilder();
        // The text has one line per key in Constants.ALL_CAP_KEYS, in the form "label [key] state
        // 命中 hits". It is followed by a blank line and then the HookPrefs and PerfStats summaries.
        for (String k : Constants.ALL_CAP_KEYS) {
            sb.append(Constants.labelOf(k)).append(" [").append(k).append("] ")
                    .append(HookRegistry.stateOf(k)).append(" 命中 ").append(HookRegistry.hitsOf(k));
            String r = HookRegistry.reasonOf(k);
            // The reason is appended only when it is non-null and non-empty. Without one, the line
            // ends at the hit count.
            if (r != null && !r.isEmpty()) sb.append(" · ").append(r);
            sb.append('\n');
        }
        return sb.append('\n').append(HookPrefs.summary()).append('\n').append(PerfStats.summary()).toString();
    }

    public static void showEffDetail(Activity a, View v) {
        // The text is built when the viewer opens, so the hit counts are those at that moment.
        UiKit.viewer(a, "效果详情", effDetail(), "复制", new ActivityActionTask(a, 0));
    }

    public static void copyEffDetail(Activity a) {
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // effDetail is called again rather than read from the open viewer, so the copied counts
        // can be newer than the ones on screen.
        cm.setPrimaryClip(ClipData.newPlainText("obvotor", effDetail()));
        Toast.makeText(a, "已复制", Toast.LENGTH_SHORT).show();
    }

    public static void openSettingsApp(Activity a, View v) {
        // The module app's settings activity is started by explicit class name, with NEW_TASK so
        // it gets its own task. Any Throwable, such as the module app not being installed, shows a
        // toast instead of reaching the host.
        try {
            a.startActivity(new Intent().setClassName(Constants.MODULE_PKG, Constants.SETTINGS_CLASS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Toast.makeText(a, "未找到模块 App", Toast.LENGTH_SHORT).show();
        }
    }

    public static void confirmCloseApp(Activity a, View v) {
        // The message is shown first. Only after confirmation is a StartupTask in mode 1 posted to
        // the main looper, rather than run inside the click.
        UiKit.confirm(a, "关闭应用", "结束应用进程，下次打开时设置生效。",
                () -> new Handler(Looper.getMainLooper()).post(new StartupTask(1)));
    }

    public static void killHost() {
        // This ends the current process at once; nothing after it runs in this process.
        Process.killProcess(Process.myPid());
    }

    public static void restartHostNow(Activity a) {
        // The host's own launch intent is started in a fresh, cleared task before the process is
        // killed. If the package has no launch intent, the process is killed anyway.
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        if (launch != null) {
            a.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        killHost();
    }

    public static void runTextClick(Runnable r, View v) {
        r.run();
    }

    public static void runCardClick(Runnable r, View v) {
        r.run();
    }

    public static void dismissDialog(Dialog d, View v) {
        d.dismiss();
    }

    private static Button button(Activity a, String label, View.OnClickListener l) {
        Button b = new Button(a);
        b.setText(label);
        b.setOnClickListener(l);
        return b;
    }

    private static int dp(Activity a, int v) {
        // For example, 12 dp at density 2.75 gives Math.round(33.0) = 33 px.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
