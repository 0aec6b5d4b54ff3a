/*
 * Binder death recipient that passes its service client to the registry's shared listener; both
 * kind branches make the same call.
 */
package unnamed;

import android.os.IBinder;

public final class ServiceDeathRecipient implements IBinder.DeathRecipient {
    public final XposedServiceClient service;
    public final int kind;

    public ServiceDeathRecipient(XposedServiceClient service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void binderDied() {
        switch (kind) {
            case 0:
                // The listener is read when the binder dies, so it must already be set or this
                // throws NullPointerException.
                XposedServiceRegistry.listener.onServiceDied(service);
                return;
            default:
                XposedServiceRegistry.listener.onServiceDied(service);
                return;
        }
    }
}
