/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl.mine.card;

import io.github.libxposed.api.LocalFramework;

/** Mine page cells: every promo cell shows and the mini game card stays. */
public class BsMineTabCellServiceImpl implements IBsMineTabCellService {
    @Override
    public boolean isCellTypeShowable(int type) {
        return (Boolean) LocalFramework.call(LocalFramework.method(BsMineTabCellServiceImpl.class, "isCellTypeShowable"), this, a -> true, type);
    }

    @Override
    public boolean hideMiniGame() {
        return (Boolean) LocalFramework.call(LocalFramework.method(BsMineTabCellServiceImpl.class, "hideMiniGame"), this, a -> false);
    }
}
