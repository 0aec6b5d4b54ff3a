/*
 * The framework service as the module app's client holds it; BinderWrapper is the binder-backed
 * implementation that XposedServiceClient expects.
 */
package unnamed;

import android.os.IInterface;

public interface ServiceInterface extends IInterface {
}
