/*
 * Stand-in for the two host apps' processes (com.phoenix.read, com.kylin.read). start() does what the
 * host's process start does for a module: the framework (LocalFramework) is handed the package and the
 * host's ClassLoader, in which the other host's classes are missing, then the host's Application is
 * created. runOnce() runs the host's floats, ad checks, playback and a promo window once.
 */
package hosts;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.ug.sdk.kmp.novel.pendant.manager.PendantController;
import com.bytedance.ug.sdk.novel.pendant.PendantFloatTipsServiceImpl;
import com.bytedance.ug.sdk.novel.pendant.PlanPendantServiceImpl;
import com.dragon.read.component.biz.impl.BsGoldBoxServiceImpl;
import com.dragon.read.component.biz.impl.NsAdImpl;
import com.dragon.read.component.biz.impl.bookmall.holder.video.VideoRedPacketHolder;
import com.dragon.read.component.biz.impl.mine.card.IBsMineTabCellService;
import com.dragon.read.component.biz.impl.mine.settings.KmpRootSettingsActivity;
import com.dragon.read.component.biz.impl.mine.settings.SettingsActivity;
import com.dragon.read.goldcoinbox.widget.GoldCoinBoxTextView;
import com.dragon.read.kmp.bookmall.floatview.FloatViewShowManager;
import com.dragon.read.pages.main.p1;
import com.dragon.read.pages.main.z;
import com.dragon.read.polaris.cold.start.l;
import com.dragon.read.ug.kmp.goldcoinbox.GoldCoinBoxPanelKt;
import com.dragon.read.ug.kmp.goldcoinbox.GoldCoinBoxViewModel;
import com.ss.ttvideoengine.TTVideoEngine;

import io.github.libxposed.api.LocalFramework;

import java.io.File;
import java.lang.reflect.Method;

public final class HostRuntime {

    public static final String KYLIN = "com.kylin.read";

    /** The running host's package. */
    public static volatile String pkg = "";

    private static final String[] KYLIN_ONLY = {
            "com.dragon.read.goldcoinbox.", "com.dragon.read.ug.kmp.goldcoinbox.",
            "com.bytedance.ug.sdk.novel.pendant.PlanPendantServiceImpl",
            "com.dragon.read.component.biz.impl.mine.settings.SettingsActivity", "androidx.recyclerview.",
    };
    private static final String[] PHOENIX_ONLY = {
            "com.dragon.read.pages.main.p1", "com.dragon.read.kmp.mine.settings.",
            "com.dragon.read.component.biz.impl.mine.settings.KmpRootSettingsActivity",
    };

    private HostRuntime() {}

    /** The host's ClassLoader: the other host's classes are not in it. */
    public static ClassLoader classLoader(String pkg) {
        String[] hidden = KYLIN.equals(pkg) ? PHOENIX_ONLY : KYLIN_ONLY;
        // Unlike a real host, where a class missing from the app cannot load at all, only lookups
        // through this loader fail; classes HostRuntime names directly still resolve through its
        // own loader.
        return new ClassLoader(HostRuntime.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (String h : hidden) if (name.startsWith(h)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
    }

    /** Starts the host's process: the framework loads the module into it, then the Application is created. */
    public static Application start(Context base, String pkg, File remoteDir) throws Exception {
        HostRuntime.pkg = pkg;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        new LocalFramework(base, remoteDir).startPackage(pkg, classLoader(pkg), ai);
        Application app = KYLIN.equals(pkg) ? new KylinApplication() : new PhoenixApplication();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, base);
        Instrumentation inst = new Instrumentation();
        LocalFramework.call(LocalFramework.method(Instrumentation.class, "callApplicationOnCreate"), inst, a -> {
            inst.callApplicationOnCreate(app);
            return null;
        }, app);
        return app;
    }

    /** The host's settings page. */
    public static Class<? extends Activity> settingsActivity(String pkg) {
        return KYLIN.equals(pkg) ? SettingsActivity.class : KmpRootSettingsActivity.class;
    }

    /** Runs the host's floats, ad checks, playback and a promo window once; returns the ad answers. */
    public static String runOnce(Activity a, TTVideoEngine engine, View promo) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(box);
        new PendantController().mount(box, 0, a);
        new FloatViewShowManager(box).show(a);
        new z().h(a);
        new PendantFloatTipsServiceImpl().tryShowFloatTips(box);
        l growth = new l();
        growth.m(box);
        growth.tryShowLowTakeCashFloatingView(box);
        new BsGoldBoxServiceImpl().tryAttach(box);
        RecyclerView feed = new RecyclerView(a);
        box.addView(feed);
        new VideoRedPacketHolder(add(feed, "")).bind("红包卡片");
        if (IBsMineTabCellService.IMPL.isCellTypeShowable(1)) add(box, "我的页推广格");
        if (!IBsMineTabCellService.IMPL.hideMiniGame()) add(box, "小游戏卡");
        if (KYLIN.equals(pkg)) {
            GoldCoinBoxTextView coin = new GoldCoinBoxTextView(a);
            coin.setText("金币宝箱");
            box.addView(coin);
            new PlanPendantServiceImpl().triggerEvent(box);
            GoldCoinBoxPanelKt.GoldCoinBoxPanel(new GoldCoinBoxViewModel(), box);
        } else {
            new p1().f(box, p1.Kind.TOAST_COIN);
        }
        StringBuilder ads = new StringBuilder();
        NsAdImpl ad = new NsAdImpl();
        for (String pos : new String[]{"short_series_ad", "splash_ad", "video_coin_ad", ""}) {
            ads.append("checkAdAvailable(\"").append(pos).append("\") = ").append(ad.checkAdAvailable(pos, "feed")).append('\n');
        }
        engine.play();
        addWindow(a, promo);
        return ads.toString();
    }

    /** Adds a panel window through WindowManagerGlobal.addView, as the host's promo floats do. */
    public static void addWindow(Activity a, View view) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        lp.token = a.getWindow().getDecorView().getWindowToken();
        for (Method m : WindowManagerGlobal.class.getDeclaredMethods()) {
            Class<?>[] pt = m.getParameterTypes();
            if (!m.getName().equals("addView") || pt.length < 2 || pt[0] != View.class) continue;
            Object[] args = new Object[pt.length];
            for (int i = 0; i < pt.length; i++) {
                if (pt[i] == View.class) args[i] = view;
                else if (pt[i] == ViewGroup.LayoutParams.class) args[i] = lp;
                else if (pt[i] == int.class) args[i] = 0;
            }
            // Interceptors of WindowManagerGlobal.addView see the view, the params and zero ints;
            // other arguments, which Android fills with the display and parent window, stay null,
            // and the original adds the view through the activity's WindowManager instead of
            // calling m.
            LocalFramework.call(m, WindowManagerGlobal.getInstance(), x -> {
                a.getWindowManager().addView(view, lp);
                return null;
            }, args);
            return;
        }
    }

    public static TextView add(ViewGroup parent, String text) {
        TextView tv = new TextView(parent.getContext());
        tv.setText(text);
        parent.addView(tv);
        return tv;
    }

    /** The texts of the visible TextViews under v, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** A promo window's content. */
    public static View promo(Context ctx, String text) {
        FrameLayout f = new FrameLayout(ctx);
        TextView tv = new TextView(ctx);
        tv.setText(text);
        f.addView(tv);
        return f;
    }
}
