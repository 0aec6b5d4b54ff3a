/*
 * Adds a custom settings row above the host settings activity's list after each onResume, copying
 * the look of the list's first row. install hooks onResume, and the hook runs the original method
 * and then posts a task to the DecorView so the work runs after the current main-thread work.
 * insert finds the list by resource id or by walking the view tree for the class name. It reads
 * and caches a Style from the first row, builds a LinearLayout row and adds it just before the
 * list in the list's parent, tagging the parent so later resumes skip it. When no list is found or
 * any step throws, it falls back to SettingsEntryHook.attach.
 */
package dev.obvotor.module.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.obvotor.module.ObvotorLog;
import dev.obvotor.module.HookRegistry;
import dev.obvotor.module.InHostPanel;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

import unnamed.ActivityActionTask;
import unnamed.HookDispatcher;
import unnamed.SettingsClickHandler;

/**
 * 漫剧「设置页」入口。
 * <p>
 * 在 SettingsActivity.onResume 之后，于设置列表（RecyclerView）上方插入「净果设置」行，
 * 样式尽量继承列表首行；找不到列表或插入失败时退回浮层入口。
 */
public final class KylinSettingsEntry {

    /**
     * Resource entry names resolved at runtime with getIdentifier in the host package; an
     * unresolved name gives 0 and the code then uses its fallbacks.
     */
    private static final String ID_RECYCLER = "kz";
    private static final String ID_TITLE = "title";
    private static final String ID_ARROW = "d_";

    /** 已插入标记，避免 onResume 反复触发重复插入。 */
    private static final int TAG_INSERTED = 0x7F5E0010;

    private KylinSettingsEntry() {}

    /**
     * 原 onResume 执行完后，把插入动作 post 到 DecorView 上，等列表完成布局再处理。
     */
    public static Object onResumeHook(XposedInterface.Chain chain) {
        // The original onResume runs first and its return value is handed back unchanged, so the
        // hook never alters the host's result.
        Object r = chain.proceed();
        Object thisObject = chain.getThisObject();
        if (thisObject instanceof Activity) {
            Activity a = (Activity) thisObject;
            // Posting to the DecorView queues the task on the main thread behind pending work,
            // giving the list a chance to lay out its children before readStyle measures them.
            a.getWindow().getDecorView().post(new ActivityActionTask(a, 2));
        }
        return r;
    }

    /**
     * Delegates straight to insert, which guards itself against double insertion and converts
     * failures into the overlay fallback.
     */
    public static void onActivityReady(Activity act) {
        insert(act);
    }

    public static void showPanel(Activity act) { InHostPanel.show(act); }

    /**
     * The view argument is ignored; a click only runs the given action on the calling thread.
     */
    public static void runRowAction(Runnable onClick, View view) {
        onClick.run();
    }

    // ==================== 入口视觉行 ====================

    public static final class Style {
        /**
         * Row size, padding and margins copied from the list's first child; zero means not found,
         * and buildRow substitutes its own defaults for height and side margins.
         */
        int rowHeight;
        int padLeft, padRight, padTop, padBottom;
        int rowMarginLeft, rowMarginRight, rowMarginTop, rowMarginBottom;
        Drawable rowBg;

        /**
         * titleSize is in pixels as returned by getTextSize, and 0 makes buildRow use 15sp; a
         * titleColor of 0 likewise selects a built-in dark or light color.
         */
        float titleSize;
        int titleColor;
        Typeface titleStyle;

        /**
         * Arrow size and drawable come from the first row's arrow view; arrowBg left null makes
         * buildRow draw a text chevron instead.
         */
        int arrowWidth = 0, arrowHeight = 0;
        Drawable arrowBg;

        /** The night-mode bits of the configuration the style was sampled under. */
        int night;

        private Style() {}
    }

    /**
     * Style sampled from a row and reused for later insertions under the same night mode; volatile
     * makes a write on one thread visible to the others.
     */
    private static volatile Style sCachedStyle = null;

    /**
     * Returns the cached style if it was sampled under the same night mode, otherwise samples child
     * 0 of the list. Height falls back to 56dp when the layout height is not a fixed positive value,
     * e.g. MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private static Style readStyle(Activity act, ViewGroup recycler) {
        int night = act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Style cached = sCachedStyle;
        if (cached != null && cached.night == night) {
            return cached;
        }

        Style s = new Style();
        s.night = night;

        if (recycler.getChildCount() > 0) {
            View first = recycler.getChildAt(0);
            ViewGroup.LayoutParams lp = first.getLayoutParams();
            s.rowHeight = (lp != null && lp.height > 0) ? lp.height : dp(act, 56);
            s.rowBg = first.getBackground();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                s.rowMarginLeft = m.leftMargin;
                s.rowMarginRight = m.rightMargin;
                s.rowMarginTop = m.topMargin;
                s.rowMarginBottom = m.bottomMargin;
            }
            s.padLeft = first.getPaddingLeft();
            s.padRight = first.getPaddingRight();
            s.padTop = first.getPaddingTop();
            s.padBottom = first.getPaddingBottom();
        } else {
            s.rowHeight = dp(act, 56);
        }

        // Title and arrow are searched only inside the first child by id; if an id cannot be
        // resolved, or no such child view exists, those fields keep their defaults.
        int titleId = resId(act, ID_TITLE);
        if (titleId != 0 && recycler.getChildCount() > 0) {
            View first = recycler.getChildAt(0);
            View t = first.findViewById(titleId);
            if (t instanceof TextView) {
                TextView tv = (TextView) t;
                s.titleSize = tv.getTextSize();
                s.titleColor = tv.getCurrentTextColor();
                Typeface tf = tv.getTypeface();
                // Only boldness is kept: the host typeface itself is replaced by DEFAULT or
                // DEFAULT_BOLD.
                s.titleStyle = (tf != null && tf.isBold()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
        }

        int arrowId = resId(act, ID_ARROW);
        if (arrowId != 0 && recycler.getChildCount() > 0) {
            View first = recycler.getChildAt(0);
            View arrow = first.findViewById(arrowId);
            if (arrow != null) {
                // A view that is not laid out yet reports 0 for width or height, so 24dp is used
                // instead.
                s.arrowWidth = arrow.getWidth() > 0 ? arrow.getWidth() : dp(act, 24);
                s.arrowHeight = arrow.getHeight() > 0 ? arrow.getHeight() : dp(act, 24);
                s.arrowBg = arrow.getBackground();
            }
        }

        // A list without children gives only defaults, which are not cached, so a later insertion
        // samples a row again.
        if (recycler.getChildCount() > 0) sCachedStyle = s;
        return s;
    }

    /**
     * Builds a horizontal row with a weighted title that fills the free width, then an arrow, and
     * a click listener built around onClick.
     */
    private static View buildRow(Activity act, Style s, Runnable onClick) {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // The style carries the night-mode bits it was read under, which readStyle matched to the
        // current configuration.
        boolean isDark = s.night == Configuration.UI_MODE_NIGHT_YES;

        if (s.rowBg != null) {
            // newDrawable gives this row its own Drawable instance, since a single instance keeps
            // one set of bounds and one callback view; the original instance is reused only when
            // no constant state exists.
            Drawable.ConstantState cs = s.rowBg.getConstantState();
            root.setBackground(cs != null ? cs.newDrawable() : s.rowBg);
            root.setPadding(s.padLeft, s.padTop, s.padRight, s.padBottom);
        } else {
            // Without a host background a rounded card is drawn, dark or light by the night-mode
            // bits of uiMode, with 24dp side padding.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(isDark ? 0xFF1F2225 : 0xFFFFFFFF);
            bg.setCornerRadius(dp(act, 12));
            root.setBackground(bg);
            root.setPadding(dp(act, 24), 0, dp(act, 24), 0);
        }

        // readStyle always stores a positive height (fixed height or 56dp), so the 82dp fallback
        // only applies to a Style whose height is 0.
        int h = s.rowHeight > 0 ? s.rowHeight : dp(act, 82);
        ViewGroup.MarginLayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        // A side margin of 0 counts as unset and becomes 19dp, so even a host row with genuinely
        // zero side margins gets 19dp; top and bottom margins are copied as they are.
        rowLp.setMargins(
                s.rowMarginLeft != 0 ? s.rowMarginLeft : dp(act, 19),
                s.rowMarginTop,
                s.rowMarginRight != 0 ? s.rowMarginRight : dp(act, 19),
                s.rowMarginBottom);
        root.setLayoutParams(rowLp);

        TextView title = new TextView(act);
        title.setText("净果设置");
        // titleSize is in pixels, so it is reapplied with COMPLEX_UNIT_PX; the fallback 15 is in
        // sp.
        if (s.titleSize > 0) title.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.titleSize);
        else title.setTextSize(15);
        title.setTextColor(s.titleColor != 0 ? s.titleColor : (isDark ? 0xFFF5F7FA : 0xFF141414));
        title.setTypeface(s.titleStyle);
        // Width 0 with weight 1 lets the title take all space left after the arrow, which pushes
        // the arrow to the right end.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(tlp);
        root.addView(title);

        // 箭头：优先复用原行 d_ 节点的背景 drawable，否则用文字箭头
        if (s.arrowBg != null) {
            View arrow = new View(act);
            int w = s.arrowWidth > 0 ? s.arrowWidth : dp(act, 24);
            int hh = s.arrowHeight > 0 ? s.arrowHeight : dp(act, 24);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(w, hh));
            Drawable.ConstantState cs = s.arrowBg.getConstantState();
            arrow.setBackground(cs != null ? cs.newDrawable() : s.arrowBg);
            root.addView(arrow);
        } else {
            TextView arrow = new TextView(act);
            arrow.setText("›");
            arrow.setTextSize(18);
            arrow.setTextColor(isDark ? 0xFFA7AFBA : 0xFF9A9AA0);
            root.addView(arrow);
        }

        root.setOnClickListener(new SettingsClickHandler(onClick, 2));
        return root;
    }

    /**
     * Inserts at most once per parent container: the tag on the list's parent persists across
     * repeated onResume calls for as long as that view hierarchy lives.
     */
    private static void insert(Activity act) {
        try {
            ViewGroup recycler = findRecycler(act);
            // The hit is recorded as soon as a list is found, before the parent check or the
            // insertion itself.
            if (recycler != null) HookRegistry.hit("entry");
            if (recycler == null) {
                ObvotorLog.w("漫剧入口: 没找到 RecyclerView，退回浮层");
                fallbackToOverlay(act);
                return;
            }
            ViewParent p = recycler.getParent();
            // If the list's parent is not a ViewGroup, nothing is inserted and no fallback is used
            // either.
            if (p instanceof ViewGroup) {
                ViewGroup pvg = (ViewGroup) p;
                if (pvg.getTag(TAG_INSERTED) != null) return; // 已插过
                Style s = readStyle(act, recycler);
                View ourRow = buildRow(act, s, new ActivityActionTask(act, 3));
                // Adding at the list's own index shifts the list down by one, so the row sits
                // directly above it; max clamps a -1 result to 0.
                int idx = Math.max(0, pvg.indexOfChild(recycler));
                pvg.addView(ourRow, idx); // 顶到 RecyclerView 上方
                // The tag is set only after addView succeeds, so a throw before this point leaves
                // the parent unmarked and leads to the overlay fallback.
                pvg.setTag(TAG_INSERTED, Boolean.TRUE);
                ObvotorLog.i("漫剧入口: 已在设置页顶部插入「净果设置」");
            }
        } catch (Throwable th) {
            ObvotorLog.w("漫剧入口: 插入失败，退回浮层（" + th.getClass().getSimpleName()
                    + ": " + th.getMessage() + "）");
            fallbackToOverlay(act);
        }
    }

    /**
     * Any failure of the overlay entry is logged and swallowed, so nothing propagates to the
     * caller.
     */
    private static void fallbackToOverlay(Activity act) {
        try {
            SettingsEntryHook.attach(act);
        } catch (Throwable th2) {
            ObvotorLog.w("漫剧入口: 浮层退回也失败（" + th2 + "）");
        }
    }

    /**
     * Prefers the resource-id lookup and walks the window's view tree when the id is missing or
     * does not name a ViewGroup. A test system property forces a miss so the fallback can be
     * exercised.
     */
    private static ViewGroup findRecycler(Activity act) {
        if (testFlag("obvotor.test.failFind")) return null;
        int id = resId(act, ID_RECYCLER);
        if (id != 0) {
            View v = act.findViewById(id);
            if (v instanceof ViewGroup) return (ViewGroup) v;
        }
        return findRecyclerByClass(act.getWindow().getDecorView(), 0);
    }

    /**
     * Depth-first, pre-order search on the exact class name, so subclasses are not matched; views
     * deeper than 15 levels below the DecorView are not inspected.
     */
    private static ViewGroup findRecyclerByClass(View v, int depth) {
        if (v == null || depth > 15) return null;
        if ("androidx.recyclerview.widget.RecyclerView".equals(v.getClass().getName())) {
            return (ViewGroup) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewGroup r = findRecyclerByClass(g.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    // ==================== install() ====================
    public static int install(XposedInterface xi, ClassLoader cl) {
        // Returns 1 when the hook is mounted and 0 otherwise; the test property makes installation
        // fail on purpose.
        if (testFlag("obvotor.test.failInstall")) {
            ObvotorLog.w("漫剧入口: 测试开关 failInstall=1，模拟安装期失败");
            return 0;
        }
        // A null class means the settings activity does not exist in this host, so the entry is
        // recorded as skipped.
        Class<?> settingsCls = HookUtil.load(cl, "com.dragon.read.component.biz.impl.mine.settings.SettingsActivity");
        if (settingsCls == null) {
            HookRegistry.skip("entry", "设置页类不存在");
            ObvotorLog.d("漫剧入口: 找不到 com.dragon.read.component.biz.impl.mine.settings.SettingsActivity");
            return 0;
        }
        Method mResume = HookUtil.methodOf(settingsCls, "onResume");
        if (mResume == null) return 0;
        // deoptimize is attempted first so that calls inlined by the runtime still reach the hook;
        // its failure is ignored.
        try { xi.deoptimize(mResume); } catch (Throwable ignored) {}
        try {
            // PROTECTIVE mode asks the framework to contain exceptions thrown by the interceptor
            // instead of passing them into the host.
            xi.hook(mResume).setId("obvotor.entry.kylin")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(new HookDispatcher(6));
            HookRegistry.mounted("entry");
            ObvotorLog.i("漫剧入口: 已挂到 com.dragon.read.component.biz.impl.mine.settings.SettingsActivity");
            return 1;
        } catch (Throwable t) {
            ObvotorLog.w("漫剧入口安装失败: " + t);
            return 0;
        }
    }

    /**
     * Returns 0 both when the name is unknown and when the lookup throws, and callers treat 0 as
     * not found.
     */
    private static int resId(Activity act, String name) {
        try { return act.getResources().getIdentifier(name, "id", act.getPackageName()); }
        catch (Throwable ignored) { return 0; }
    }

    private static int dp(Context c, int d) {
        // Rounds dp to the nearest pixel; e.g. 56dp at density 2.75 gives 154.0 + 0.5 = 154.5,
        // which the cast truncates to 154.
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static boolean testFlag(String key) {
        // 通过反射调用 SystemProperties.get 读取测试开关，任何失败都按未开启处理
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method m = sp.getMethod("get", String.class);
            String v = (String) m.invoke(null, key);
            // Only the exact string 1 turns a switch on; any other value or any reflection failure
            // reads as off.
            return "1".equals(v);
        } catch (Throwable ignored) { return false; }
    }

}
