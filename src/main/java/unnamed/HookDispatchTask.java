/*
 * Holds a target and payload captured at construction and, when run, passes them to one of three
 * hook callbacks chosen by kind, so each callback can be posted as a single Runnable.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import dev.obvotor.module.hooks.FloatWindowPurifyHook;
import dev.obvotor.module.hooks.PlaySpeedHook;

public final class HookDispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public HookDispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 needs payload to be a View, or the cast throws ClassCastException.
                FloatWindowPurifyHook.onViewAdded(target, (View) payload);
                return;
            case 1:
                PlaySpeedHook.reapplyDeferred(target, payload);
                return;
            // Any kind other than 0 or 1 ends here, so target must be a BundleHandler and payload
            // a Bundle.
            default:
                ((BundleHandler) target).handle((Bundle) payload);
                return;
        }
    }
}
