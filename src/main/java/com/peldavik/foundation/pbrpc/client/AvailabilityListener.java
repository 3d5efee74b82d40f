package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;

/**
 * Listeners are called from the monitor thread, outside its lock, so they may call back into the
 * monitor.
 */
public interface AvailabilityListener {

    /** Notifies the listener about the availability of a service. */
    public void onAvailabilityChanged(boolean available, InetSocketAddress address);

    /** Notifies the listener about the start time of an available service. */
    public void onServiceRestarted(long startTimeMs, InetSocketAddress address);
}
