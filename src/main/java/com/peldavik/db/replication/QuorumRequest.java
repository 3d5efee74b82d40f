/*
 * Pairs a QuorumTracker with a ReplicaResponses store so that a quorum request also keeps each
 * replica's reply. The request acts as its own ResponseSink: each success is stored at its request
 * id, and on completion QuorumCallback hands the filled store to the caller's callback.
 */
package com.peldavik.db.replication;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;

public class QuorumRequest implements ResponseSink {

    final ReplicaResponses responses;
    private final QuorumTracker quorum;

    public QuorumRequest(int requestCount, int quorumSize, Message request, Callback callback) {
        this.responses = new ReplicaResponses(requestCount);
        this.quorum = new QuorumTracker(requestCount, quorumSize, request, this, new QuorumCallback(this, callback));
    }

    public RpcControl send(DeviceId replica, BucketedTimer requestTimer, String statsTag) {
        return this.quorum.send(replica, requestTimer, statsTag);
    }

    public RpcControl send(DeviceId replica) {
        // Sends without timing or stats tags.
        return this.quorum.send(replica, null, null);
    }

    @Override
    public void onResponse(int requestId, DeviceId replica, Message response) {
        this.responses.put(requestId, replica, response);
    }
}
