/*
 * Holds the framework service's IBinder so XposedServiceClient and RemotePrefs can send their
 * transactions through it.
 */
package unnamed;

import android.os.IBinder;

public final class BinderWrapper implements ServiceInterface {
    public final IBinder remote;

    public BinderWrapper(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
