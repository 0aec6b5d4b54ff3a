/*
 * Static holder for a shared service set and the single listener that ServiceDeathRecipient
 * notifies.
 */
package unnamed;

import java.util.HashSet;

/**
 * Shared state for the Xposed service connection.
 */
public abstract class XposedServiceRegistry {
    public static final HashSet<XposedServiceClient> services = new HashSet<>();

    /**
     * Listener that handles service connection state changes.
     */
    public static ServiceStateListener listener = null;
}
