/* Stand-in for com.phoenix.read's Application. */
package hosts;

public class PhoenixApplication extends HostApplication {
}
