/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.kmp.bookmall.floatview;

import android.content.Context;
import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** "Continue watching" ball: show adds it to the page it was made for. */
public class FloatViewShowManager {
    private final ViewGroup parent;

    public FloatViewShowManager(ViewGroup parent) {
        this.parent = parent;
    }

    public void show(Context context) {
        LocalFramework.call(LocalFramework.method(FloatViewShowManager.class, "show"), this, a -> HostRuntime.add(parent, "继续观看"), context);
    }
}
