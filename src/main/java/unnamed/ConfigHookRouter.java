/*
 * Hooker that carries the host's ClassLoader and passes the intercepted call to one hook body
 * chosen by kind: 1 inserts the settings entry into the KMP settings rows, and any other kind lets
 * the original run unchanged.
 */
package unnamed;

import dev.obvotor.module.hooks.NativeSettingsEntry;

import io.github.libxposed.api.XposedInterface;

public final class ConfigHookRouter implements XposedInterface.Hooker {
    public final int kind;
    public final ClassLoader classLoader;

    public ConfigHookRouter(ClassLoader classLoader, int kind) {
        this.kind = kind;
        this.classLoader = classLoader;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 1:
                return NativeSettingsEntry.proceedAndInsert(classLoader, chain);
            default:
                return chain.proceed();
        }
    }
}
