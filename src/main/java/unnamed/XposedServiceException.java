/*
 * Unchecked wrapper that lets binder RemoteExceptions escape methods without throws clauses.
 */
package unnamed;

import android.os.RemoteException;

public final class XposedServiceException extends RuntimeException {
    public XposedServiceException(RemoteException e) {
        super("Xposed service error", e);
    }
}
