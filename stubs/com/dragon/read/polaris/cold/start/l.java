/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.polaris.cold.start;

import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** Cold start growth bars. */
public class l {
    public void m(ViewGroup parent) {
        LocalFramework.call(LocalFramework.method(l.class, "m"), this, a -> HostRuntime.add(parent, "做任务赚金币"), parent);
    }

    public void tryShowLowTakeCashFloatingView(ViewGroup parent) {
        LocalFramework.call(LocalFramework.method(l.class, "tryShowLowTakeCashFloatingView"), this, a -> HostRuntime.add(parent, "提现引导"), parent);
    }
}
