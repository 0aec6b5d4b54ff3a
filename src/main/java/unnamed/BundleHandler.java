/*
 * Takes the framework's binder out of the Bundle that the framework hands the module app, wraps it
 * as a client, watches for its death and tells the registry's listener that the service is bound.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public final class BundleHandler {
    public final void handle(Bundle bundle) {
        IBinder binder = bundle.getBinder("binder");
        if (binder == null) return;
        XposedServiceClient client = new XposedServiceClient(new BinderWrapper(binder));
        try {
            binder.linkToDeath(new ServiceDeathRecipient(client, 0), 0);
        } catch (RemoteException e) {
            // The service is already dead, so nothing is bound.
            return;
        }
        XposedServiceRegistry.services.add(client);
        XposedServiceRegistry.listener.onServiceBind(client);
    }
}
