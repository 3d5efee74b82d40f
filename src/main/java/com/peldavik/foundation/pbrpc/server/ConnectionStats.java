/*
 * Public mutable counters and a pending-request list for one connection-statistics snapshot.
 */
package com.peldavik.foundation.pbrpc.server;

import java.util.List;

public class ConnectionStats {
    public int activeConnections;
    
    public long bytesRead;
    public long bytesWritten;
    public List pendingRequests;
}
