/*
 * Stand-in for the hook framework's service that the module app talks to. A Binder that checks the
 * interface token and answers 3 (its version), 4 (its name), 10 (read named remote preferences as a
 * Bundle) and 11 (apply an edit Bundle: "clear", "remove" list, "put" Bundle; answers whether it was
 * committed). The preferences live in the store that LocalFramework's remote preferences read. send()
 * hands the binder to the module app's provider the way the framework does.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import io.github.libxposed.api.LocalFramework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LocalXposedService extends Binder {

    public static final String DESCRIPTOR = "io.github.libxposed.service.IXposedService";

    private final Context store;
    private final List<DeathRecipient> recipients = new ArrayList<>();

    public LocalXposedService(Context store) {
        this.store = store;
    }

    /** Delivers this binder to the module app's provider, as the framework does. */
    public void send(Context ctx, String authority) {
        Bundle extras = new Bundle();
        extras.putBinder("binder", this);
        ctx.getContentResolver().call(Uri.parse("content://" + authority), "SendBinder", null, extras);
    }

    /** The framework's process ends: every linked recipient hears of it. */
    public void kill() {
        for (DeathRecipient r : new ArrayList<>(recipients)) r.binderDied();
        recipients.clear();
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        recipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return recipients.remove(recipient);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            data.enforceInterface(DESCRIPTOR);
        } catch (SecurityException e) {
            reply.writeException(e);
            return true;
        }
        switch (code) {
            case 3:
                reply.writeNoException();
                reply.writeString(String.valueOf(LocalFramework.API));
                return true;
            case 4:
                reply.writeNoException();
                reply.writeString(LocalFramework.NAME);
                return true;
            case 10: {
                Bundle out = new Bundle();
                for (Map.Entry<String, ?> e : prefs(data.readString()).getAll().entrySet()) {
                    out.putString(e.getKey(), String.valueOf(e.getValue()));
                }
                reply.writeNoException();
                reply.writeBundle(out);
                return true;
            }
            case 11: {
                SharedPreferences.Editor ed = prefs(data.readString()).edit();
                Bundle edit = data.readBundle(getClass().getClassLoader());
                if (edit.getBoolean("clear")) ed.clear();
                ArrayList<String> removed = edit.getStringArrayList("remove");
                if (removed != null) for (String k : removed) ed.remove(k);
                Bundle put = edit.getBundle("put");
                if (put != null) for (String k : put.keySet()) ed.putString(k, put.getString(k));
                reply.writeNoException();
                reply.writeInt(ed.commit() ? 1 : 0);
                return true;
            }
            default:
                reply.writeException(new UnsupportedOperationException("transaction " + code));
                return true;
        }
    }

    private SharedPreferences prefs(String name) {
        return LocalFramework.remotePrefs(store, name);
    }
}
