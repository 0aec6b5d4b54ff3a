/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.ug.kmp.goldcoinbox;

public class GoldCoinBoxViewModel {
    public final String title = "金币宝盒";
}
