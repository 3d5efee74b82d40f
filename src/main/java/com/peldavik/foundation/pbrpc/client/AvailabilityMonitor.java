package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Counts are per address: each startMonitoring needs exactly one matching stopMonitoring before
 * the service is dropped.
 */
public interface AvailabilityMonitor {

    /**
     * Starts monitoring the given service. If the service is already monitored, just increments
     * a reference counter.
     *
     * @return true if the service is (or was already) available, false otherwise.
     */
    public boolean startMonitoring(InetSocketAddress address);

    /**
     * Stop monitoring of the given service. Service must already be monitored by the monitoring,
     * via startMonitoring().
     */
    public void stopMonitoring(InetSocketAddress address);

    /** Add a listener for service availability events. */
    public void addListener(AvailabilityListener l);

    /**
     * Returns a status message for each monitored service, indicating if it is available.
     */
    public Map getServiceStatus();
}
