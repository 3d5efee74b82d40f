package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Collects the responses of a fixed number of remote calls.
 * 
 * <p>The first successful response is delivered right away. Error responses are
 * collected in a {@link ReplicaResults} object in the order the RPC calls returned
 * (which may be ordered differently from the order the calls were issued).
 */
public class QuorumCollector<T> {
    private final int quorumSize;
    private final AbstractCallback resultSink;
    
    /**
     * Allocated on the first error only, so a call whose first response is a success never creates
     * it.
     */
    private ReplicaResults accumulated;
    private int responseCount;
    private boolean completed;

    /**
     * Constructs a new collector which waits for the specified amount of error
     * responses and stores them in a newly allocated {@code ReplicaResults} object
     * which is then handed over to the resultSink.
     */
    public QuorumCollector(int quorumSize, AbstractCallback resultSink) {
        this.quorumSize = quorumSize;
        this.resultSink = resultSink;
    }

    /**
     * Creates a new callback which keeps track of the remote call and its
     * response. The resultSink is completed only once - all subsequent
     * responses are ignored.
     * 
     * @param replicaRPC the target of this call
     * @return a new callback for the supplied target
     */
    public Callback createCallback(DeviceTarget replicaRPC) {
        return new QuorumCallback(this, replicaRPC);
    }

    /**
     * Delivers a successful response message. No further results or error
     * responses will be considered.
     */
    final synchronized void completeWithMessage(Message response) {
        // Once completed, later successes are ignored. This guarantees the result sink fires at
        // most once.
        if (completed) {
            return;
        }
        this.completed = true;
        // A success goes through submit, while collected errors go through deliver. Both are
        // deferred, so the sink never runs inside this synchronized block's caller chain.
        resultSink.submit(response, ExecutionPolicy.deferred());
    }

    /**
     * Collects error responses. When the quorum count is reached, delivers
     * the collected results to the resultSink.
     */
    final synchronized void recordResponse(DeviceTarget backup, RPC.RPCHeader.ErrorResponse response) {
        if (completed) {
            return;
        }

        // Sized to the quorum because at most quorumSize errors are recorded before completion.
        if (accumulated == null) {
            accumulated = new ReplicaResults(quorumSize);
        }
        accumulated.addError(backup, response);

        responseCount++;
        // Example: with quorumSize 3, the third error delivers all three. A success arriving after
        // two errors still completes first and wins. If quorumSize is zero or less, the first
        // error completes.
        if (responseCount < quorumSize) {
            return;
        }

        completed = true;
        resultSink.deliver(accumulated, ExecutionPolicy.deferred());
    }
}
