/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.ug.kmp.goldcoinbox;

import android.view.ViewGroup;

import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

public final class GoldCoinBoxPanelKt {
    public static void GoldCoinBoxPanel(GoldCoinBoxViewModel model, ViewGroup parent) {
        LocalFramework.call(LocalFramework.method(GoldCoinBoxPanelKt.class, "GoldCoinBoxPanel"), null, a -> HostRuntime.add(parent, model.title + "面板"), model, parent);
    }
}
