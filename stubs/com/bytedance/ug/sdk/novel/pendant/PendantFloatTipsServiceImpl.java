/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.bytedance.ug.sdk.novel.pendant;

import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

public class PendantFloatTipsServiceImpl {
    public void tryShowFloatTips(ViewGroup parent) {
        LocalFramework.call(LocalFramework.method(PendantFloatTipsServiceImpl.class, "tryShowFloatTips"), this, a -> HostRuntime.add(parent, "一键领红包"), parent);
    }
}
