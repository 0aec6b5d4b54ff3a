/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.goldcoinbox.widget;

import android.content.Context;
import android.view.View;

import io.github.libxposed.api.LocalFramework;

public class GoldCoinBoxCircleTipView extends View {
    public GoldCoinBoxCircleTipView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        LocalFramework.call(LocalFramework.method(GoldCoinBoxCircleTipView.class, "onAttachedToWindow"), this, a -> {
            super.onAttachedToWindow();
            return null;
        });
    }
}
