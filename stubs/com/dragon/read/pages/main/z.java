/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.pages.main;

import android.app.Activity;
import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** Home page activity float. */
public class z {
    public void h(Activity activity) {
        LocalFramework.call(LocalFramework.method(z.class, "h"), this,
                a -> HostRuntime.add((ViewGroup) activity.findViewById(android.R.id.content), "首页活动浮窗"), activity);
    }
}
