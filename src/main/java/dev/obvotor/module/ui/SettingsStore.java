/*
 * The module app's ServiceStateListener: holds the bound framework client for service(), sends a
 * cache clear that was requested while nothing was connected once the service binds, and forgets
 * the client when it dies.
 */
package dev.obvotor.module.ui;

import android.content.Context;

import dev.obvotor.module.StatusStore;

import unnamed.ServiceStateListener;
import unnamed.XposedServiceClient;
import unnamed.XposedServiceRegistry;

public final class SettingsStore implements ServiceStateListener {

    private static volatile XposedServiceClient sService;

    private final Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /** 已绑定的框架服务；未连接返回 null。 */
    public static XposedServiceClient service() {
        return sService;
    }

    @Override
    public void onServiceBind(XposedServiceClient service) {
        sService = service;
        if (StatusStore.pendingClear(context) && StatusStore.requestClearCache(context)) {
            StatusStore.setPendingClear(context, false);
        }
    }

    @Override
    public void onServiceDied(XposedServiceClient service) {
        XposedServiceRegistry.services.remove(service);
        if (sService == service) sService = null;
    }
}
