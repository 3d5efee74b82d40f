/*
 * Stub availability monitor for the test clients: it keeps one listener and, when monitoring of a
 * host starts, reports that host as available at once without probing it.
 */
package com.peldavik.rpc.testserver;

import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;

import java.net.InetSocketAddress;
import java.util.Map;

class ClientConnectionListener implements AvailabilityMonitor {

    private AvailabilityListener connection;

    @Override
    public void stopMonitoring(InetSocketAddress serverIdentifier) {

    }

    @Override
    public void addListener(AvailabilityListener listener) {
        // Replaces any earlier listener; startMonitoring relies on this having been called first.
        connection = listener;

    }

    @Override
    public Map getServiceStatus() {
        return null;
    }

    @Override
    public boolean startMonitoring(InetSocketAddress host) {
        connection.onAvailabilityChanged(true,host);
        return true;
    }

}
