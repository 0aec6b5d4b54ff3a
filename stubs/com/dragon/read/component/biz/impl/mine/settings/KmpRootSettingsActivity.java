/* Stand-in for a host app class of the same name (com.phoenix.read / com.kylin.read), for the host start. */
package com.dragon.read.component.biz.impl.mine.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.dragon.read.kmp.mine.settings.ui.KmpSettingsPageKt;

import hosts.HostActivity;
import hosts.HostRuntime;
import io.github.libxposed.api.LocalFramework;

/** The com.phoenix.read settings page: shows the rows that KmpSettingsPageKt builds. */
public class KmpRootSettingsActivity extends HostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        HostRuntime.add(page, "设置");
        for (KmpSettingsPageKt.Row row : KmpSettingsPageKt.settingsRows(new KmpSettingsPageKt.State(), new KmpSettingsPageKt.Page(this))) {
            HostRuntime.add(page, row.title).setOnClickListener(v -> row.group.item.click.onClick());
        }
        setContentView(page);
    }

    @Override
    protected void onResume() {
        LocalFramework.call(LocalFramework.method(KmpRootSettingsActivity.class, "onResume"), this, a -> {
            super.onResume();
            return null;
        });
    }
}
