/*
 * Hooker that passes the intercepted call to one hook body chosen by kind: 6 is the Kylin settings
 * page's onResume, and any other kind lets the original run unchanged.
 */
package unnamed;

import dev.obvotor.module.hooks.KylinSettingsEntry;

import io.github.libxposed.api.XposedInterface;

public final class HookDispatcher implements XposedInterface.Hooker {
    public final int kind;

    public HookDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 6:
                return KylinSettingsEntry.onResumeHook(chain);
            default:
                return chain.proceed();
        }
    }
}
