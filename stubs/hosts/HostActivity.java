/* Stand-in base of the host apps' activities: reports the host's package, as a host activity does. */
package hosts;

import android.app.Activity;

public class HostActivity extends Activity {
    @Override
    public String getPackageName() {
        return HostRuntime.pkg;
    }
}
