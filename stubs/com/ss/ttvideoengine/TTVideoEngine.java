/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.ss.ttvideoengine;

import io.github.libxposed.api.LocalFramework;

/** The host video engine: play() starts "playback" at the current speed. */
public class TTVideoEngine {
    public boolean playing;
    public float speed = 1f;

    public void play() {
        LocalFramework.call(LocalFramework.method(TTVideoEngine.class, "play"), this, a -> playing = true);
    }

    public void setPlaybackParams(PlaybackParams params) {
        speed = params.speed;
    }
}
