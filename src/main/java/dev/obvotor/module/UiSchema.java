/*
 * Declares the panel content as static Group constants, each holding Items with a title, a
 * description, an optional capability key, a kind, and one or more keys; GROUPS lists them in
 * display order. sw builds switch items with kind null, while buildTabs generates the tab group
 * from TAB_LABELS, using each label as the key and "tabs" as the capability. supportedCount asks a
 * caller-supplied Capability about each item's cap, and unregisteredKeys checks non-tab keys
 * against HookPrefs.SWITCH_KEYS.
 */
package dev.obvotor.module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 「净化面板」的数据源：所有分组、条目文案、支持数统计，以及未在 {@link HookPrefs} 注册的 key 的检查。
 *
 * <p>{@link Item#keys} 是该条目背后的 key（可多个）。
 */
public final class UiSchema {

    private UiSchema() {
    }

    /** 一个净化分组。 */
    public static final class Group {
        public final String id;
        public final String title;
        public final String desc;
        public final Item[] items;

        public Group(String id, String title, String desc, Item... items) {
            this.id = id;
            this.title = title;
            this.desc = desc;
            this.items = items;
        }
    }

    /** 一个条目。 */
    public static final class Item {
        public final String title;
        public final String desc;
        /** null = 开关；{@code "tab"} = 底部导航里的一项。 */
        public final String kind;
        /** 能力门控 key，交给 {@link Capability} 判定；可为 null。 */
        public final String cap;
        /**
         * For switches these are the preference keys the switch controls; for tab items it is the
         * single tab label.
         */
        public final String[] keys;

        public Item(String title, String desc, String cap, String kind, String... keys) {
            this.title = title;
            this.desc = desc;
            this.cap = cap;
            this.kind = kind;
            this.keys = keys;
        }
    }

    /**
     * 能力判定函数式接口，由调用方注入。
     */
    public interface Capability {
        boolean supported(String cap);
    }

    // =================== 分组 ===================

    public static final Group AD = new Group("ad", "广告拦截", "按广告出现的位置分类",
            sw("拦截短剧广告", "切集插播 · 横屏插入 · 暂停位 · 连播插入（不影响激励视频与金币任务）",
                    "ad.gate", "ad.series"),
            sw("拦截推荐流广告", "首页信息流里混进来的广告卡", "ad.gate", "ad.feed"),
            sw("拦截开屏广告", "启动 App 时全屏展示的广告", "ad.gate", "ad.splash"),
            sw("拦截评论区广告", "评论列表里插入的推广", "ad.gate", "ad.comment"),
            sw("拦截内容广告", "故事插页 · 创作者广告 · 短视频进度条插入", "ad.gate", "ad.content"),
            sw("拦截听书广告", "听书信息流与贴片", "ad.gate", "ad.audio"),
            sw("拦截阅读器广告", "阅读页内的 banner、文字链、翻页间隙", "ad.gate", "ad.reader"),
            sw("拦截未知广告位", "清单外由宿主新增的被动广告（自动兜底）", "ad.gate", "ad.unknown")
    );

    /**
     * Here the cap usually equals the first key, and some switches drive extra keys, such as
     * purify.pendant together with purify.pendantTips.
     */
    public static final Group PURIFY = new Group("purify", "界面净化", "浮在界面上的推广元素",
            sw("屏蔽金币红包挂件", "首页和播放页浮着的金币 / 红包 / 签到入口（只隐藏入口，不影响已获得的奖励）",
                    "purify.pendant", "purify.pendant", "purify.pendantTips"),
            sw("屏蔽首页弹窗", "进首页时弹出的活动 / 福利浮层", "purify.mainFloat", "purify.mainFloat"),
            sw("屏蔽继续观看悬浮球", "退出播放页后浮在屏幕上的「继续观看」球",
                    "purify.continueBall", "purify.continueBall"),
            sw("屏蔽提现引导条", "冷启动时冒出来的提现 / 做任务提示",
                    "purify.growth.m", "purify.growth.m", "purify.growth.cash"),
            sw("精简我的页推广入口", "「我的」页里的金币 / 提现 / 小游戏推广格",
                    "purify.mine", "purify.mine")
    );

    /** 底部导航可逐项隐藏的 tab。 */
    public static final String[] TAB_LABELS = {"首页", "剧场", "商城", "福利", "我的", "书架"};

    /**
     * Static initializers run in textual order, so this must stay below TAB_LABELS; if it moved
     * above, buildTabs would read a null array.
     */
    public static final Group TABS = buildTabs();

    /**
     * The refresh switch has a null cap, so a Capability implementation must accept null.
     */
    public static final Group DISPLAY = new Group("display", "显示", "屏幕刷新率与播放",
            sw("强制高刷", "让红果跑满屏幕刷新率（阅读器等被钉低档的页面）", null, "refresh"),
            sw("强制 1080P 画质", "起播时把画质替换为最高档（源不支持会自动回退）", "play.quality", "play.quality"),
            sw("默认 1.5x 倍速", "起播时生效；长按临时倍速与手动调速不受影响", "play.speed", "play.speed")
    );

    /**
     * This order sets the panel order and the scan order of unregisteredKeys; it must come after
     * all four groups, or it would hold nulls.
     */
    public static final Group[] GROUPS = {AD, PURIFY, TABS, DISPLAY};

    private static Item sw(String title, String desc, String cap, String... keys) {
        return new Item(title, desc, cap, null, keys);
    }

    private static Group buildTabs() {
        Item[] items = new Item[TAB_LABELS.length];
        for (int i = 0; i < TAB_LABELS.length; i++) {
            String t = TAB_LABELS[i];
            // For label 首页 this yields title "隐藏首页", cap "tabs", kind "tab" and the single key
            // "首页".
            items[i] = new Item("隐藏" + t, "打开后底栏不再显示「" + t + "」", "tabs", "tab", t);
        }
        return new Group("tabs", "底部导航", "逐项勾选要隐藏的 tab", items);
    }

    // =================== 统计 ===================

    /** 统计分组里能力被支持的条目数。 */
    public static int supportedCount(Group group, Capability cap) {
        // Counts items, not keys. For example, DISPLAY with a Capability that accepts only
        // play.quality gives 1.
        int n = 0;
        for (Item it : group.items) {
            if (cap.supported(it.cap)) n++;
        }
        return n;
    }

    /**
     * 返回非 tab 条目里未在 {@link HookPrefs#SWITCH_KEYS} 注册的 key（去重，按出现顺序）。
     */
    public static List<String> unregisteredKeys() {
        HashSet<String> reg = new HashSet<>();
        for (String k : HookPrefs.SWITCH_KEYS) reg.add(k);
        // The HashSet gives fast registry lookups, while the list keeps first-seen order and drops
        // repeats through contains.
        List<String> orphan = new ArrayList<>();
        for (Group g : GROUPS) {
            for (Item it : g.items) {
                // Tab keys are display labels rather than preference keys, so checking them
                // against the switch registry would always report them.
                if ("tab".equals(it.kind)) continue;   // tab 条目不参与检查
                for (String k : it.keys) {
                    if (!reg.contains(k) && !orphan.contains(k)) orphan.add(k);
                }
            }
        }
        return orphan;
    }
}
