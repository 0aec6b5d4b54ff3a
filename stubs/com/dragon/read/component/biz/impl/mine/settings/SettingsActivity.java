/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl.mine.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import hosts.HostActivity;
import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** The com.kylin.read settings page: a title above a list of rows. */
public class SettingsActivity extends HostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        HostRuntime.add(page, "设置");
        RecyclerView list = new RecyclerView(this);
        HostRuntime.add(list, "账号与安全");
        HostRuntime.add(list, "清除缓存");
        page.addView(list);
        setContentView(page);
    }

    @Override
    protected void onResume() {
        LocalFramework.call(LocalFramework.method(SettingsActivity.class, "onResume"), this, a -> {
            super.onResume();
            return null;
        });
    }
}
