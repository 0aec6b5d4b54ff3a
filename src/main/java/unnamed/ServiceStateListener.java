package unnamed;

/**
 * Interface for callbacks when the remote framework's service connection changes.
 */
public interface ServiceStateListener {
    /**
     * Called when the service has been bound.
     *
     * @param service The newly bound remote service.
     */
    void onServiceBind(XposedServiceClient service);

    /**
     * Called when the service has died.
     *
     * @param service The service that has died.
     */
    void onServiceDied(XposedServiceClient service);
}
