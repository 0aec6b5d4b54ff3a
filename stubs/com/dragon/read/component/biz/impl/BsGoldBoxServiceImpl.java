/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl;

import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** Gold box float: tryAttach adds its badge to the page. */
public class BsGoldBoxServiceImpl {
    public void tryAttach(ViewGroup parent) {
        LocalFramework.call(LocalFramework.method(BsGoldBoxServiceImpl.class, "tryAttach"), this, a -> HostRuntime.add(parent, "金币宝盒浮标"), parent);
    }
}
