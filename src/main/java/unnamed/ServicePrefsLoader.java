/*
 * Loader passed to computeIfAbsent by the service client's preferences cache: it maps a
 * preferences name to a RemotePrefs opened through that client.
 */
package unnamed;

import android.os.RemoteException;

import java.util.function.Function;

public final class ServicePrefsLoader implements Function {
    public final XposedServiceClient service;

    public ServicePrefsLoader(XposedServiceClient service) {
        this.service = service;
    }

    @Override
    public final Object apply(Object object) {
        String name = (String) object;
        try {
            return RemotePrefs.open(service, name);
        } catch (RemoteException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UnsupportedOperationException) {
                throw (UnsupportedOperationException) cause;
            }
            throw new XposedServiceException(e);
        }
    }
}
