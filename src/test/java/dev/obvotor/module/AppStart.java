/*
 * Runs the module app from start to screen without asserting anything: it hands the framework
 * service to the module app, delivers one host's status by broadcast with the valid token, then
 * opens SettingsActivity, prints every text on its window and writes the window's drawing to a PNG
 * file. The main looper is idled between broadcast and launch so the status is stored before the
 * activity reads it.
 */
package dev.obvotor.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import dev.obvotor.module.ui.SettingsActivity;

import hosts.HostRuntime;
import io.github.libxposed.service.LocalXposedService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The module app's start (not a test; the test command skips it): the framework stand-in hands over
 * its service, a host's status arrives by broadcast, then the launcher activity opens; its texts are
 * printed and a picture saved to target/module-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new LocalXposedService(app).send(app, Constants.MODULE_PKG + ".XposedService");
        StatusStore.Host h = new StatusStore.Host();
        h.pkg = Constants.PKG_HONGGUO;
        h.version = "7.4.7.32";
        h.time = System.currentTimeMillis();
        h.framework = "LocalFramework";
        h.api = 100;
        h.summary = "scope=shared switches=18/18";
        // Same three-part shape ModuleAppTest checks in the scan dialog, where the first part
        // shows as the state and the third as the hit count.
        h.keys.put("ad.gate", new String[]{"hit", "", "3"});
        // The token must equal StatusReceiver.TOKEN; ModuleAppTest shows another token leaves
        // nothing stored.
        app.sendBroadcast(new Intent(StatusReceiver.ACTION).setPackage(Constants.MODULE_PKG)
                .putExtra(StatusReceiver.EXTRA_PKG, h.pkg).putExtra(StatusReceiver.EXTRA_BLOB, StatusStore.encode(h))
                .putExtra(StatusReceiver.EXTRA_TOKEN, StatusReceiver.TOKEN));
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View decor = a.getWindow().getDecorView();
        System.out.println(HostRuntime.texts(decor));
        // Width and height come from the layout done by setup(); a zero size would make
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File out = new File("target/module-app.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            // PNG is lossless, so quality 100 has no effect; the relative path resolves against
            // the working directory.
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }
}
