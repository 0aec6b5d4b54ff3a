/*
 * Holds the shared constants: the module and host package names, the version names adapted for
 * each host, the capability keys with their readable labels, a table that maps an ad position to a
 * category, and host class, field and method names. shouldBlock ties these tables together. It
 * lets empty and preserved positions through, refreshes HookPrefs when stale, then returns whether
 * the "ad.<category>" switch is on. The static blocks run in source order, so POSITION_CATEGORY is
 * filled before PASSIVE_POSITIONS copies its keys.
 */
package dev.obvotor.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 共享常量 / 映射表 / 能力注册表。无 Android 依赖。
 */
public final class Constants {

    /**
     * Private constructor, so the class is only a holder for static members and cannot be
     * instantiated.
     */
    private Constants() {}

    public static final String MODULE_PKG = "io.github.exampledev.obvotor";
    public static final String SETTINGS_CLASS = "dev.obvotor.module.ui.SettingsActivity";
    public static final String TAG = "Obvotor";

    /** 红果宿主包名。 */
    public static final String PKG_HONGGUO = "com.phoenix.read";
    /** 漫剧宿主包名。 */
    public static final String PKG_MANJU = "com.kylin.read";
    /**
     * LinkedHashSet keeps insertion order (Hongguo first, then Manju), and the unmodifiable
     * wrapper makes add or remove throw UnsupportedOperationException.
     */
    public static final Set<String> TARGET_PACKAGES =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(PKG_HONGGUO, PKG_MANJU)));

    /**
     * 兼容区间：宿主包名 → 已适配的 versionName 列表。
     */
    public static final Map<String, String[]> COMPAT = buildCompat();

    /**
     * Builds the host-to-versions table in insertion order; the wrapper blocks put and remove, but
     * the String arrays held as values are plain arrays.
     */
    private static Map<String, String[]> buildCompat() {
        Map<String, String[]> m = new LinkedHashMap<>();
        // Hongguo has two adapted version names and Manju has one, so a lookup by package gives
        // arrays of length 2 and 1.
        m.put(PKG_HONGGUO, new String[]{"7.2.5.32", "7.4.7.32"});
        m.put(PKG_MANJU, new String[]{"7.4.7.32"});
        return Collections.unmodifiableMap(m);
    }

    // ---- 能力 key ----
    public static final String CAP_AD_GATE = "ad.gate";          // 位置层总开关
    /**
     * "ad.splash" is exactly "ad." + CAT_SPLASH, so shouldBlock("splash_ad") reads this same
     * switch.
     */
    public static final String CAP_AD_SPLASH = "ad.splash";

    public static final String CAP_PURIFY_PENDANT = "purify.pendant";
    public static final String CAP_PURIFY_PENDANT_TIPS = "purify.pendantTips";
    public static final String CAP_PURIFY_MAIN_FLOAT = "purify.mainFloat";
    public static final String CAP_PURIFY_CONTINUE_BALL = "purify.continueBall";
    public static final String CAP_PURIFY_GROWTH_M = "purify.growth.m";
    public static final String CAP_PURIFY_GROWTH_CASH = "purify.growth.cash";
    public static final String CAP_PURIFY_MINE = "purify.mine";
    /** 净化类能力 key。 */
    public static final String[] PURIFY_CAP_KEYS = {
            CAP_PURIFY_PENDANT, CAP_PURIFY_PENDANT_TIPS, CAP_PURIFY_MAIN_FLOAT,
            CAP_PURIFY_CONTINUE_BALL, CAP_PURIFY_GROWTH_M, CAP_PURIFY_GROWTH_CASH, CAP_PURIFY_MINE,
    };

    public static final String CAP_TABS = "tabs";
    public static final String CAP_PLAY_QUALITY = "play.quality";
    public static final String CAP_PLAY_SPEED = "play.speed";
    public static final String CAP_REFRESH = "refresh";
    public static final String CAP_ENTRY = "entry";

    /** 有序能力表。 */
    public static final String[] ALL_CAP_KEYS = {
            CAP_AD_GATE, CAP_AD_SPLASH,
            CAP_PURIFY_PENDANT, CAP_PURIFY_PENDANT_TIPS, CAP_PURIFY_MAIN_FLOAT,
            CAP_PURIFY_CONTINUE_BALL, CAP_PURIFY_GROWTH_M, CAP_PURIFY_GROWTH_CASH,
            CAP_PURIFY_MINE, CAP_TABS, CAP_PLAY_QUALITY, CAP_PLAY_SPEED,
            CAP_REFRESH, CAP_ENTRY,
    };

    /** 能力的可读标签；未知 key 原样返回。 */
    public static String labelOf(String capKey) {
        // A switch on a String calls hashCode on it, so a null capKey throws NullPointerException
        // instead of reaching default.
        switch (capKey) {
            case CAP_AD_GATE: return "位置层拦截（切集/信息流等广告位）";
            case CAP_AD_SPLASH: return "开屏 / 全屏广告";
            case CAP_PURIFY_PENDANT: return "金币红包挂件";
            case CAP_PURIFY_PENDANT_TIPS: return "一键领红包";
            case CAP_PURIFY_MAIN_FLOAT: return "首页弹窗 / 浮层";
            case CAP_PURIFY_CONTINUE_BALL: return "继续观看悬浮球";
            case CAP_PURIFY_GROWTH_M: return "提现引导条（m）";
            case CAP_PURIFY_GROWTH_CASH: return "提现引导条（cash）";
            case CAP_PURIFY_MINE: return "我的页推广入口";
            case CAP_TABS: return "底部导航";
            case CAP_PLAY_QUALITY: return "1080P 画质";
            case CAP_PLAY_SPEED: return "1.5x 倍速";
            case CAP_REFRESH: return "强制高刷";
            case CAP_ENTRY: return "设置页入口";
            // Keys without a case come back unchanged, for example "ad.series" returns
            // "ad.series".
            default: return capKey;
        }
    }

    // ---- adPosition → 分类 ----
    public static final String CAT_SERIES = "series";   // 短剧 / 暂停
    public static final String CAT_FEED = "feed";       // 信息流
    public static final String CAT_SPLASH = "splash";   // 开屏
    public static final String CAT_COMMENT = "comment"; // 评论区
    public static final String CAT_CONTENT = "content"; // 剧情/创作者等内容位
    public static final String CAT_AUDIO = "audio";     // 听书
    public static final String CAT_READER = "reader";   // 阅读器
    public static final String CAT_UNKNOWN = "unknown"; // 未收录位置

    /**
     * 已收录广告位 → 分类。
     */
    private static final Map<String, String> POSITION_CATEGORY;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        // Position lists are grouped by category; put overwrites on a repeated key, so a position
        // listed twice keeps its last category.
        String[] series = {"short_series_ad", "landscape_short_series_ad",
                "landscape_short_series_pause_ad", "series_pause_ad", "short_series_banner"};
        for (String p : series) m.put(p, CAT_SERIES);
        m.put("recommend_video", CAT_FEED);
        m.put("splash_ad", CAT_SPLASH);
        String[] comment = {"comment_list_ad", "series_comment_ad"};
        for (String p : comment) m.put(p, CAT_COMMENT);
        String[] content = {"story_ad", "creator_ad", "processed_ad"};
        for (String p : content) m.put(p, CAT_CONTENT);
        m.put("audio_info_flow_ad", CAT_AUDIO);
        m.put("audio_patch_ad", CAT_AUDIO);
        String[] reader = {"page_front_ad", "page_middle_ad", "page_end_ad",
                "reader_banner", "reader_text_link_ad", "reader_disconnected_ad",
                "reader_ad_for_sati", "video_reader_ad"};
        for (String p : reader) m.put(p, CAT_READER);
        // Wrapped after all puts, so the table is read-only once the static block ends.
        POSITION_CATEGORY = Collections.unmodifiableMap(m);
    }

    /**
     * 保留位：命中一律放行，不拦截。
     */
    public static final Set<String> PRESERVED_POSITIONS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    "reader_gold_coin_popup",
                    "video_tts_ad", "video_voice_ad", "video_reward_gift_ad",
                    "video_reader_end_urge_update",
                    "gold_coin_reward_box_other", "gold_coin_reward_box_welfare",
                    "gold_coin_reward_dialog_ad_audio_page",
                    "gold_coin_reward_dialog_ad_general",
                    "gold_coin_reward_dialog_ad_open_treasure",
                    "video_gold_coin_reward_dialog_audio_page",
                    "video_gold_coin_reward_dialog_general",
                    "video_gold_coin_reward_dialog_open_treasure",
                    "listen_coin",
                    "video_coin_ad", "video_chapter_front",
                    "video_chapter_middle", "video_book_download",
                    "video_comic_book_download", "video_reader_ad_free_dialog",
                    "video_reader_auto_page_turn", "video_reader_offline_reading",
                    "video_reading_latest_chapter", "video_short_story"
            )));

    /**
     * 被动填充位：所有已分类的位置。
     */
    public static final Set<String> PASSIVE_POSITIONS;
    static {
        // Copies the category table's keys in their insertion order; this works only because the
        // earlier static block has already assigned POSITION_CATEGORY.
        Set<String> s = new LinkedHashSet<>(POSITION_CATEGORY.keySet());
        PASSIVE_POSITIONS = Collections.unmodifiableSet(s);
    }

    /** 位置 → 分类；未收录返回 unknown。 */
    public static String categoryOf(String adPosition) {
        // A position that is absent or null gives null from get, which maps to CAT_UNKNOWN.
        String c = POSITION_CATEGORY.get(adPosition);
        return c != null ? c : CAT_UNKNOWN;
    }

    /**
     * 判断该广告位是否应拦截：空位置与保留位不拦；其余按 "ad.&lt;分类&gt;" 开关决定。
     */
    public static boolean shouldBlock(String adPosition) {
        // Null or empty positions return before any set lookup or prefs access.
        if (adPosition == null || adPosition.isEmpty()) return false;
        // Preserved positions are checked before the refresh, so they never trigger a prefs read.
        if (PRESERVED_POSITIONS.contains(adPosition)) return false;
        // Refreshes the cached prefs first so that isOn sees current switch values.
        HookPrefs.refreshIfStale();
        // For example, "comment_list_ad" checks "ad.comment", while an unlisted position checks
        // "ad.unknown".
        return HookPrefs.isOn("ad." + categoryOf(adPosition));
    }

    // ---- 宿主类 / 字段 / 方法名 ----
    public static final String CLS_HONGGUO_SETTINGS = "com.dragon.read.component.biz.impl.mine.settings.SettingsActivity";
    public static final String CLS_KMP_SETTINGS = "com.dragon.read.component.biz.impl.mine.settings.KmpRootSettingsActivity";
    public static final String FIELD_AD_AVAILABLE_CONFIG = "adAvailableConfig";
    public static final String FIELD_IS_ENABLED = "isEnabled";
    public static final String METHOD_CHECK_AD_AVAILABLE = "checkAdAvailable";
    public static final String CLS_NS_AD_IMPL = "com.dragon.read.component.biz.impl.NsAdImpl";
    public static final String IFACE_AD_CONFIG_MANAGER = "com.dragon.read.ad.manager.NsAdConfigManagerApi";
    /** 需置为 false 的布尔字段名。 */
    public static final String[] FALSE_BOOLEAN_FIELDS = {
            "shortVideoAdEnable", "landscapeInsertAdEnable", "enableMultiSeriesFlowAd",
    };
}
