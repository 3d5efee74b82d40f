package com.peldavik.foundation.pbrpc.ping;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;

import java.net.InetSocketAddress;

/*package*/
class ServiceEntry {

    public final ByteString token;

    public final InetSocketAddress address;

    /**
     * If a refcount drops to 0, the client has stopped communicating with
     * the service. In this case, the service is removed from the maps to
     * be polled.
     */
    public int refCount;

    /**
     * Reflects current availability state.
     *
     * Set by ping responses and by the ping timeout check.
     */
    public volatile boolean available;

    /**
     * If there is an available ping response, this is the time in millis
     * when it was received.
     *
     * This value is used to detect missing/timed out responses.
     */
    public volatile long lastSeenMs;

    /** Start time reported by the service, 0 if not yet known. */
    public volatile long serviceStartMs;

    /**
     * New entries start as available, with a fresh last-seen time, so the timeout is counted from
     * registration.
     */
    public ServiceEntry(ByteString token, InetSocketAddress address) {
        this.token = token;
        this.address = address;
        this.available = true;
        this.lastSeenMs = Clock.currentTimeMillis();
    }
}
