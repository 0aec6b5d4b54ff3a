/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl.mine.card;

public interface IBsMineTabCellService {
    IBsMineTabCellService IMPL = new BsMineTabCellServiceImpl();

    boolean isCellTypeShowable(int type);

    boolean hideMiniGame();
}
