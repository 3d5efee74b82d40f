/*
 * Base for a server-side RPC connection: subclasses supply the remote address, client identity,
 * permission check and per-connection state. The target, priority and shard flag are taken once,
 * from the first request header given to initFromHeader, and kept in an RpcTarget.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Abortable;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC.RPCHeader.RequestHeader;
import com.peldavik.rpc.admission.RpcTarget;

import java.io.IOException;
import java.net.SocketAddress;

public abstract class RpcConnectionBase implements Abortable {
    /**
     * Shared counter across all connections, declared here for requests whose label differs from
     * the one fixed on their connection.
     */
    public static final Counter3 LABEL_MISMATCH_REQUESTS = new Counter3("/rpc_server/label_mismatch_request_connection",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of requests that did not match the label of their connection");
    protected String rpcTarget;
    protected int priority;
    protected RpcTarget info;

    public abstract SocketAddress getRemoteAddress();
    
    /**
     * Returns a description of this connection for diagnostics; empty by default.
     */
    public String getDescription() {
        return "";
    }

    public abstract ClientIdentity getClientIdentity() throws ErrorResponseException, IOException;
    
    public abstract boolean isAllowed(RpcServerResponse resp);

    public abstract void setState(Object state);

    public abstract Object getState();

    /*
     * Initialized only once, from the first request header seen on this connection.
     */
    public void initFromHeader(RequestHeader header) {
        // Once info is set, later headers never change the target or priority, even if they name
        // different ones.
        if (info == null) {
            rpcTarget = header.getRpcTarget();
            priority = header.getPriority();
            // A shard id that is present but equal to 0 counts as not set.
            boolean shardIdSet = header.hasShardId() && header.getShardId() != 0;
            info = new RpcTarget(rpcTarget, priority, shardIdSet);
        }
    }

    public RpcTarget getInfo() {
        // Null until initFromHeader has run.
        return info;
    }
}
