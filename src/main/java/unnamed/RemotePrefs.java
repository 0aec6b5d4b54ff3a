/*
 * SharedPreferences kept by the framework service. Reads fetch the named preferences by
 * transaction 10 (name in, Bundle of strings out); an edit is sent back by transaction 11 (name and
 * a Bundle with "clear", "remove" and "put") and commit answers whether the service took it. Only
 * string values are kept; the other typed members are not used by the project.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no copy of the values: each getter calls read() again, so every getString or contains
 * costs one binder transaction and sees the service's current state.
 */
public final class RemotePrefs implements SharedPreferences {
    public final XposedServiceClient service;
    public final String name;

    private RemotePrefs(XposedServiceClient service, String name) {
        this.service = service;
        this.name = name;
    }

    /**
     * Does one read before returning, so a service that is gone or refuses the name fails here
     * with RemoteException instead of at the first getter; the Bundle from that read is dropped.
     */
    public static RemotePrefs open(XposedServiceClient service, String name) throws RemoteException {
        RemotePrefs prefs = new RemotePrefs(service, name);
        prefs.read();
        return prefs;
    }

    /**
     * Transaction 10 is sent synchronously (flags 0); readException rethrows an error the service
     * wrote into the reply before the Bundle is read, and a null Bundle becomes an empty one so
     * callers see no keys.
     */
    private Bundle read() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.libxposed.service.IXposedService");
            data.writeString(name);
            service.service.asBinder().transact(10, data, reply, 0);
            reply.readException();
            Bundle b = reply.readBundle(getClass().getClassLoader());
            return b == null ? new Bundle() : b;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The reply holds the exception header and then one int; only 1 means the edit was applied, so
     * 0 or any other value makes commit report false.
     */
    private boolean write(Bundle edit) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.libxposed.service.IXposedService");
            data.writeString(name);
            data.writeBundle(edit);
            service.service.asBinder().transact(11, data, reply, 0);
            reply.readException();
            return reply.readInt() == 1;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A fresh read per call; values are taken with getString, so a Bundle value that is not a
     * String shows up as null. RemoteException is rewrapped because this override cannot declare
     * it.
     */
    @Override
    public final Map<String, ?> getAll() {
        try {
            Bundle b = read();
            Map<String, String> out = new HashMap<>();
            for (String k : b.keySet()) out.put(k, b.getString(k));
            return out;
        } catch (RemoteException e) {
            throw new XposedServiceException(e);
        }
    }

    /**
     * Fetches the whole set to look up one key; a missing key and a key mapped to null both give
     * defValue, e.g. getString("verbose", null) gives "0" after putString("verbose",
     * "0").commit().
     */
    @Override
    public final String getString(String key, String defValue) {
        Object v = getAll().get(key);
        return v == null ? defValue : (String) v;
    }

    /**
     * Unlike getString, a key present with a null value still counts as contained.
     */
    @Override
    public final boolean contains(String key) {
        return getAll().containsKey(key);
    }

    @Override
    public final Editor edit() {
        return new RemoteEditor();
    }

    /**
     * These typed getters and both listener methods throw, so changes made elsewhere are seen only
     * by calling a string getter again.
     */
    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getInt(String key, int defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long getLong(String key, long defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final float getFloat(String key, float defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gathers changes locally and sends nothing until commit; it is never reset, so committing the
     * same editor twice sends the same changes again.
     */
    private final class RemoteEditor implements Editor {
        private final Bundle put = new Bundle();
        private final ArrayList<String> remove = new ArrayList<>();
        private boolean clear;

        @Override
        public Editor putString(String key, String value) {
            // A null value becomes a removal, as SharedPreferences requires: putString("a", null)
            // drops any pending put of "a" and adds "a" to the remove list.
            if (value == null) return remove(key);
            put.putString(key, value);
            return this;
        }

        @Override
        public Editor remove(String key) {
            // putString then remove leaves only the removal; remove then putString leaves the key
            // in both lists, and removing a key twice lists it twice.
            put.remove(key);
            remove.add(key);
            return this;
        }

        @Override
        public Editor clear() {
            // Only sets the flag; pending puts and removals are kept and travel in the same edit.
            clear = true;
            return this;
        }

        @Override
        public boolean commit() {
            // A lost connection and a refused edit both end as false, so callers cannot tell them
            // apart.
            Bundle edit = new Bundle();
            edit.putBoolean("clear", clear);
            edit.putStringArrayList("remove", remove);
            edit.putBundle("put", put);
            try {
                return write(edit);
            } catch (RemoteException e) {
                return false;
            }
        }

        @Override
        public void apply() {
            // Unlike the platform's apply, this blocks on the binder call in the caller's thread
            // and discards the result.
            commit();
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putInt(String key, int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putLong(String key, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putFloat(String key, float value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            throw new UnsupportedOperationException();
        }
    }
}
