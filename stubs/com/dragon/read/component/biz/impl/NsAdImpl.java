/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl;

import io.github.libxposed.api.LocalFramework;

/** The host's ad service: every position has an ad available. */
public class NsAdImpl {
    public boolean checkAdAvailable(String position, String scene) {
        return (Boolean) LocalFramework.call(LocalFramework.method(NsAdImpl.class, "checkAdAvailable"), this, a -> true, position, scene);
    }
}
