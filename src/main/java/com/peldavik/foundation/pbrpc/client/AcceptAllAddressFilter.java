/*
 * Implements AvailabilityMonitor as a no-op: every address is accepted for monitoring, stopping
 * and listener registration do nothing, and getServiceStatus returns null.
 */
package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;
import java.util.Map;

public class AcceptAllAddressFilter implements AvailabilityMonitor {

    @Override
    public boolean startMonitoring(InetSocketAddress addr) {
        return true;
    }

    @Override
    public void stopMonitoring(InetSocketAddress addr) {
    }

    @Override
    public void addListener(AvailabilityListener listener) {
    }

    @Override
    public Map getServiceStatus() {
        return null;
    }
}
