/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.bytedance.ug.sdk.kmp.novel.pendant.manager;

import android.content.Context;
import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** Coin pendant: mount adds it to the page. */
public class PendantController {
    public void mount(ViewGroup parent, int index, Context context) {
        LocalFramework.call(LocalFramework.method(PendantController.class, "mount"), this, a -> HostRuntime.add(parent, "金币挂件"), parent, index, context);
    }
}
