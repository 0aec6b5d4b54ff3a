/*
 * Adapts an Activity to UiSchema.Capability so schema code can ask whether a named entry is
 * supported; kind 0 checks capabilities and any other kind checks items.
 */
package unnamed;

import android.app.Activity;

import dev.obvotor.module.InHostPanel;
import dev.obvotor.module.UiSchema;

public final class SupportedCapability implements UiSchema.Capability {
    public final int kind;
    public final Activity activity;

    public SupportedCapability(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean supported(String name) {
        switch (kind) {
            case 0:
                return InHostPanel.isCapSupported(activity, name);
            default:
                return InHostPanel.isItemSupported(activity, name);
        }
    }
}
