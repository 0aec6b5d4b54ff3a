/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.goldcoinbox.widget;

import android.content.Context;
import android.widget.FrameLayout;

import io.github.libxposed.api.LocalFramework;

public class GoldCoinBoxControlLayout extends FrameLayout {
    public GoldCoinBoxControlLayout(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        LocalFramework.call(LocalFramework.method(GoldCoinBoxControlLayout.class, "onAttachedToWindow"), this, a -> {
            super.onAttachedToWindow();
            return null;
        });
    }
}
