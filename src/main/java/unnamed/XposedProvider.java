/*
 * The module app's entry point for the framework: the framework calls it with method "SendBinder"
 * and a Bundle holding its binder, which is handed to a BundleHandler on the main thread. On
 * creation it sets the app's SettingsStore as the registry's listener.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dev.obvotor.module.ui.SettingsStore;

public final class XposedProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        XposedServiceRegistry.listener = new SettingsStore(getContext());
        return true;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        if ("SendBinder".equals(method) && extras != null) {
            new Handler(Looper.getMainLooper()).post(new HookDispatchTask(new BundleHandler(), extras, 2));
        }
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
