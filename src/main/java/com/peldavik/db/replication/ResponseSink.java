/*
 * Receives each successful replica reply with its request id; QuorumTracker calls it before it
 * counts the success.
 */
package com.peldavik.db.replication;

import com.google.protobuf.Message;

interface ResponseSink {
    public abstract void onResponse(int requestId, DeviceId replica, Message response);
}
