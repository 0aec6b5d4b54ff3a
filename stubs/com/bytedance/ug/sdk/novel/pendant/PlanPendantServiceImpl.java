/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.bytedance.ug.sdk.novel.pendant;

import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

public class PlanPendantServiceImpl {
    public void triggerEvent(ViewGroup parent) {
        LocalFramework.call(LocalFramework.method(PlanPendantServiceImpl.class, "triggerEvent"), this, a -> HostRuntime.add(parent, "计划挂件"), parent);
    }
}
