/*
 * Sends single parceled binder transactions to the Xposed service; each string getter writes the
 * interface token, checks the reply for a remote exception and reads one string. Named
 * SharedPreferences are opened once through ServicePrefsLoader and kept per name. Binder failures
 * surface as unchecked XposedServiceException.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;

/**
 * Client wrapper around the Xposed service binder, with a per-name cache of preferences.
 */
public final class XposedServiceClient {
    /**
     * A plain HashMap is not thread-safe, so access goes through the synchronized
     * getSharedPreferences.
     */
    public final HashMap<String, SharedPreferences> prefsCache = new HashMap<>();

    public final ServiceInterface service;

    public XposedServiceClient(ServiceInterface service) {
        this.service = service;
    }

    /**
     * Reads a string from the service (transaction 3).
     */
    public final String getVersion() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Following the AIDL convention, the token names the interface so the receiving
                // stub can check it before handling transaction 3.
                data.writeInterfaceToken("io.github.libxposed.service.IXposedService");
                service.asBinder().transact(3, data, reply, 0);
                // readException rethrows any exception the remote side wrote ahead of the result,
                // so it has to come before readString.
                reply.readException();
                return reply.readString();
            } finally {
                // The finally block recycles both parcels whether the call succeeds or throws,
                // returning them to the Parcel pool.
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw new XposedServiceException(e);
        }
    }

    /**
     * Reads a string from the service (transaction 4).
     */
    public final String getFrameworkName() {
        try {
            // Same sequence as getVersion but with transaction code 4; a failed transact leads to
            // the same exception.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("io.github.libxposed.service.IXposedService");
                service.asBinder().transact(4, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw new XposedServiceException(e);
        }
    }

    /**
     * Gets or creates cached preferences by name.
     *
     * @return An instance implements SharedPreferences
     */
    public final synchronized SharedPreferences getSharedPreferences(String name) {
        // The loader runs only for a name that is not yet cached; if it throws or returns null,
        // nothing is stored and the next call tries again.
        return prefsCache.computeIfAbsent(name, new ServicePrefsLoader(this));
    }
}
