/*
 * Loader passed to computeIfAbsent by the service client's preferences cache: it maps a
 * preferences name to a RemotePrefs opened through that client.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.RemoteException;

import java.util.function.Function;

public final class ServicePrefsLoader implements Function<String, SharedPreferences> {
    public final XposedServiceClient service;

    public ServicePrefsLoader(XposedServiceClient service) {
        this.service = service;
    }

    @Override
    public final SharedPreferences apply(String name) {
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
