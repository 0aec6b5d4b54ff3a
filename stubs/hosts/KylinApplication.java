/* Stand-in for com.kylin.read's Application. */
package hosts;

public class KylinApplication extends HostApplication {
}
