/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.pages.main;

import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** Home recommendation float: f shows a float of the given kind. */
public class p1 {
    public enum Kind { TOAST_COIN, BOOK_SNAPSHOT, NOTICE }

    public void f(ViewGroup parent, Kind kind) {
        LocalFramework.call(LocalFramework.method(p1.class, "f"), this, a -> HostRuntime.add(parent, "首页推荐浮窗 " + kind), parent, kind);
    }
}
