package com.peldavik.db.replication;

import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.rpc.server.RequestDispatcher;

/**
 * A replication request routed to a database: run on the database's queue, it is handed to the
 * replication service of the device that holds the database.
 */
class ReplicationRequestTask implements Runnable {
    final DbReplicationRouter router;
    final ExecutionQueue queue;
    final RpcServerRequest request;
    final DBREPLICATIONServiceSkeleton service;

    ReplicationRequestTask(DbReplicationRouter router, ExecutionQueue queue, RpcServerRequest request,
            DBREPLICATIONServiceSkeleton service) {
        this.router = router;
        this.queue = queue;
        this.request = request;
        this.service = service;
    }

    @Override
    public void run() {
        // Dispatched with the request's own header through the router's identity provider.
        RequestDispatcher.dispatch(router.identityProvider, null, request, request.getHeader(), service);
    }
}
