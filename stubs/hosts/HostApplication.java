/*
 * Stand-in for a host app's Application: it reports the host's package and keeps the host's cache
 * folder apart from the module app's.
 */
package hosts;

import android.app.Application;

import java.io.File;

public class HostApplication extends Application {
    @Override
    public String getPackageName() {
        return HostRuntime.pkg;
    }

    @Override
    public File getCacheDir() {
        File dir = new File(super.getCacheDir(), HostRuntime.pkg);
        dir.mkdirs();
        return dir;
    }
}
