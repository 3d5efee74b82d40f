/*
 * Routes incoming replication RPCs to the database replica of the device named in the request.
 * Requests without a shard id go straight to the delegate worker pool. Otherwise the router reads
 * the device id and database name from the payload, looks up the replica registered through
 * addDevice, and queues a ReplicationRequestTask on that database's execution queue. The device
 * map is never changed in place: writers swap in a whole new copy under the instance lock, so
 * enqueue reads a consistent snapshot through the volatile field without locking.
 */
package com.peldavik.db.replication;

import com.google.common.base.Strings;
import com.google.protobuf.CodedInputStream;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.StringValueParser;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.server.RpcWorkerPool;
import com.peldavik.rpc.server.ServerLifecycle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DbReplicationRouter implements ServerLifecycle {
    // Parsers are indexed by the procedure id of the request.
    private final StringValueParser.GetValue[] dbNameParsers =
            {null, null, new StringValueParser.GetValue(1),
                    null, null, null,
                    new StringValueParser.GetValue(1)};

    /**
     * Indexed like dbNameParsers, with argument 3 for procedure id 2 and 4 for procedure id 6; any
     * other procedure id hits a null slot or runs past the array, and the generic catch in enqueue
     * turns that into an internal error response.
     */
    private final StringValueParser.GetValue[] deviceIdParsers =
            {null, null, new StringValueParser.GetValue(3),
                    null, null, null,
                    new StringValueParser.GetValue(4)};

    IdentityProvider identityProvider;
    /**
     * Maps a boxed Long device id to its DatabaseSystemApi replica; readers see either the old map
     * or the new one whole.
     */
    private volatile Map deviceReplicas;
    private RpcWorkerPool delegate;


    public DbReplicationRouter(IdentityProvider identityProvider, RpcWorkerPool delegate) {
        this.identityProvider = identityProvider;
        this.deviceReplicas = new HashMap();
        this.delegate = delegate;
    }

    /**
     * Copy-on-write: synchronized so that two concurrent updates cannot both copy the same old map
     * and lose one entry. The long key is autoboxed to Long, which matches the lookup in enqueue.
     */
    public synchronized void addDevice(long deviceId, DatabaseSystemApi replica) {
        assert replica != null;

        Map copy = new HashMap(this.deviceReplicas);
        copy.put(deviceId, replica);
        this.deviceReplicas = copy;
    }

    public synchronized void removeDevice(long deviceId) {
        Map copy = new HashMap(this.deviceReplicas);
        // Boxing to Long makes the key equal to the one stored by addDevice; removing an absent id
        // just publishes an equal copy.
        copy.remove(Long.valueOf(deviceId));
        this.deviceReplicas = copy;
    }

    @Override
    public void enqueue(RpcServerRequest request) {
        assert ((RpcServerRequest) request).getHeader().getRequestHeader().getInterfaceId() == DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID : ((RpcServerRequest) request).getHeader();
        // Without a shard id the request is not tied to a device, so it is served by the general
        // worker pool.
        if (!((RpcServerRequest) request).getHeader().getRequestHeader().hasShardId()) {
            this.delegate.enqueue((RpcServerRequest) request);
            return;
        }
        long deviceId;
        String dbName;
        try {
            // The payload is parsed twice, each time with a fresh CodedInputStream over the same
            // buffer, so the two reads start from the beginning independently; a non-numeric
            // device id string throws NumberFormatException, reported as an internal error.
            deviceId =Long.parseLong(this.deviceIdParsers[((RpcServerRequest) request).getHeader().getRequestHeader().getProcId()]
                    .getValue(CodedInputStream.newInstance(((RpcServerRequest) request).getPayload().getBuffer())));


            dbName = this.dbNameParsers[((RpcServerRequest) request).getHeader().getRequestHeader().getProcId()]
                    .getValue(CodedInputStream.newInstance(((RpcServerRequest) request).getPayload().getBuffer()));
        } catch (IOException e) {
            ((RpcServerRequest) request).sendErrorResponse(ErrorResponses.fromIOException(e));
            return;
        } catch (Exception e) {
            ((RpcServerRequest) request).sendErrorResponse(ErrorResponses.fromInternalError(e));
            return;
        }
        // A missing or empty database name is rejected before the device lookup.
        if (Strings.isNullOrEmpty(dbName)) {
            ((RpcServerRequest) request).sendErrorResponse(ErrorResponses.internalError("Unknown db "+((RpcServerRequest) request).getHeader()));
            return;
        }

        // A device id that was never added, or was removed, yields null here.
        DatabaseSystemApi databaseSystem = (DatabaseSystemApi) deviceReplicas.get(deviceId);
        if (databaseSystem == null) {
            ((RpcServerRequest) request).sendErrorResponse(ErrorResponses.deviceNotAvailable("Device " + deviceId + " not registered for database replication, device not present or OFFLINE."));
            return;
        }

        try {
            DBREPLICATIONServiceSkeleton dbreplicationService = databaseSystem.getReplicationSkeleton();
            // Requests for one database run through that database's own execution queue; an
            // ErrorResponseException from any step in this block is sent back as the request's
            // error response.
            ExecutionQueue state = ((DatabaseSystem)databaseSystem.getStore()).getDatabase(dbName).getExecutionQueue();
            // The request is the root execution context only while execute is called; the scope
            // closes as soon as execute returns.
            try (ContextScope ctxtscope = ExecutionContext.enterRoot(request);) {
                state.execute(new ReplicationRequestTask(this, state,(RpcServerRequest) request, dbreplicationService));
            }  } catch (ErrorResponseException e) {
            ((RpcServerRequest) request).sendErrorResponse(e.getErrorResponse());
            return;
        }
    }


    @Override
    public int getPriority(long id) {
        return 0;
    }


    @Override
    public void start() {
        this.delegate.start();
    }


    @Override
    public void shutdown() {
        this.delegate.shutdown();
    }
}
