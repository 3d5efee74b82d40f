/*
 * Holds the parameters for one connection: target address and name, priority, timeouts, creation
 * time, an optional shard id, buffer and sequence values, a window and a channel security setting.
 * All fields are public, and all except the two window counters are final.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.foundation.pbrpc.channel.ChannelSecurity;

import java.net.SocketAddress;

public class ConnectionSettings {

    public final SocketAddress address;
    public final String targetName;
    public final int priority;
    public final long connectTimeout;
    public final long requestTimeout;
    public final long idleTimeout;
    public final long createdAt;
    public final boolean shardIdSet;

    /**
     * The constructor does not set this, so it stays 0 until code assigns it.
     */
    public int maxWindow;
    /**
     * Starts at the window argument and, not being final, can be changed after construction.
     */
    public int currentWindow;
    public final long shardId;
    public final long bufferLimit;
    public final long sequenceStart;
    public final ChannelSecurity encryption;

    public ConnectionSettings(SocketAddress address, String targetName, int priority, int window,
            long createdAt, long connectTimeout, long requestTimeout,
            long idleTimeout, boolean shardIdSet, long shardId, long bufferLimit, long sequenceStart,
            ChannelSecurity encryption) {
        this.address = address;
        this.targetName = targetName;
        this.priority = priority;
        this.currentWindow = window;
        this.createdAt = createdAt;
        this.connectTimeout = connectTimeout;
        this.requestTimeout = requestTimeout;
        this.idleTimeout = idleTimeout;
        // Tells whether shardId carries a real value, because shardId itself is always stored.
        this.shardIdSet = shardIdSet;
        this.shardId = shardId;
        this.bufferLimit = bufferLimit;
        this.sequenceStart = sequenceStart;
        this.encryption = encryption;
    }

}
