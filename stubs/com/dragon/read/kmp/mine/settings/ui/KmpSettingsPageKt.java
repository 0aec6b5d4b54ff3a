/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.kmp.mine.settings.ui;

import android.app.Activity;

import io.github.libxposed.api.LocalFramework;

import java.util.ArrayList;
import java.util.List;

/** The KMP settings page: settingsRows builds the page's row list. */
public final class KmpSettingsPageKt {

    public static final class State {
    }

    public interface PageHost {
        List<Row> getRows();

        String getTitle();
    }

    public static final class Page implements PageHost {
        private final Activity activity;

        public Page(Activity activity) {
            this.activity = activity;
        }

        @Override public List<Row> getRows() { return new ArrayList<>(); }
        @Override public String getTitle() { return "设置"; }
    }

    public interface OnClick {
        void onClick();
    }

    public static final class Item {
        public final CharSequence text;
        public final OnClick click;

        public Item(CharSequence text, OnClick click) {
            this.text = text;
            this.click = click;
        }
    }

    public static final class Group {
        public final Item item;
        public final String path;

        public Group(Item item, String path) {
            this.item = item;
            this.path = path;
        }
    }

    public static final class Row {
        public final String title;
        public final Group group;

        public Row(String id, String title, String subtitle, String icon, Group group, Page page,
                   int type, String path, String extra, boolean arrow, boolean visible) {
            this.title = title;
            this.group = group;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Row> settingsRows(State state, PageHost host) {
        return (List<Row>) LocalFramework.call(LocalFramework.method(KmpSettingsPageKt.class, "settingsRows"), null, a -> {
            List<Row> rows = new ArrayList<>();
            for (String t : new String[]{"账号与安全", "清除缓存"}) {
                rows.add(new Row(t, t, null, null, new Group(new Item(t, () -> { }), t), (Page) host, 0, t, null, true, true));
            }
            return rows;
        }, state, host);
    }
}
