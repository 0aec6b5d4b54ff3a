/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl.bookmall.holder.video;

import android.view.View;
import android.widget.TextView;

import io.github.libxposed.api.LocalFramework;

/** Red packet card in the feed: bind shows its text. */
public class VideoRedPacketHolder {
    public final View itemView;

    public VideoRedPacketHolder(View itemView) {
        this.itemView = itemView;
    }

    public void bind(String text) {
        LocalFramework.call(LocalFramework.method(VideoRedPacketHolder.class, "bind"), this, a -> {
            ((TextView) itemView).setText(text);
            return null;
        }, text);
    }
}
