/*
 * Hands each replication request and each UDP flease message to the database replica of the device
 * it targets. Devices are registered and removed at runtime, and each change installs a new map,
 * so request threads read the volatile field without locking and always see one whole map. A
 * DBREPLICATION call resolves its target string to a replica's replication skeleton and delegates
 * to it; an unknown device, or one without a skeleton, gets a deviceNotAvailable error response
 * instead. Flease messages have no reply, so corrupt or misaddressed ones are only logged and
 * dropped. verifyCheckpointChecksum searches the replicas for the named database instead.
 */
package com.peldavik.database.replication;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RequestHandler;
import com.peldavik.proto.DBFLEASE;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The service's DBREPLICATION interface for requests that carry no shard id, and its receiver of
 * flease messages over UDP (interface 101000, procedure 1): each is handed to the database replica
 * of the device it names.
 */
public class DeviceReplicaRegistry extends DBREPLICATIONServiceSkeleton implements RequestHandler {

    /**
     * Used only to tag log messages.
     */
    private final String serviceUuid;

    /** Copy-on-write map from device id to replica, as in DbReplicationRouter. */
    private volatile Map<Long, DatabaseSystemApi> replicas = new HashMap<>();

    public DeviceReplicaRegistry(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    /**
     * Synchronized so that two concurrent changes cannot both copy the same old map and lose one
     * of their updates. A second add for the same id replaces the earlier replica.
     */
    public synchronized void addDevice(long deviceId, DatabaseSystemApi replica) {
        Map<Long, DatabaseSystemApi> copy = new HashMap<>(replicas);
        copy.put(deviceId, replica);
        replicas = copy;
    }

    /**
     * Removing an id that is not registered still installs a new copy with the same content.
     */
    public synchronized void removeDevice(long deviceId) {
        Map<Long, DatabaseSystemApi> copy = new HashMap<>(replicas);
        copy.remove(deviceId);
        replicas = copy;
    }

    @Override
    public void handle(RPC.RPCHeader header, ByteBuffer message, InetSocketAddress sender) {
        DBFLEASE.FleaseRequest request;
        try {
            // The message is parsed before routing because the target device is only known from
            // its content.
            request = DBFLEASE.FleaseRequest.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Dropping corrupt flease message from %s: %s", sender, e);
            return;
        }
        DatabaseSystemApi replica = find(request.getTargetDevice());
        // A registered replica whose replication service is null cannot take flease messages, so
        // it is treated like an unknown device.
        if (replica == null || replica.getReplicationService() == null) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(s:%s) Dropping flease message for unknown device %s", serviceUuid,
                    request.getTargetDevice());
            return;
        }
        replica.getReplicationService().handleRequest(request);
    }

    @Override
    public void replicate(DBREPLICATION.ReplicateRequest request, ReusableBuffer data, RpcContext ctx)
            throws ErrorResponseException {
        // The numeric field wins when set. For example, targetDeviceId 12 becomes "12", which find
        // parses back to 12; older senders fill only the string field.
        String target = request.hasTargetDeviceId() ? Long.toString(request.getTargetDeviceId())
                : request.getOBSOLETETargetDevice();
        DBREPLICATIONServiceSkeleton skeleton = skeleton(target, ctx);
        if (skeleton != null) {
            skeleton.replicate(request, data, ctx);
        } else if (data != null) {
            data.freeBuffer();
        }
    }

    @Override
    public void getLogSequenceNumber(DBREPLICATION.GetLogSequenceNumberRequest request, RpcContext ctx) {
        DBREPLICATIONServiceSkeleton skeleton = skeleton(request.getTargetDevice(), ctx);
        if (skeleton != null) {
            skeleton.getLogSequenceNumber(request, ctx);
        }
    }

    @Override
    public void getState(DBREPLICATION.GetStateRequest request, RpcContext ctx) {
        DBREPLICATIONServiceSkeleton skeleton = skeleton(request.getTargetDevice(), ctx);
        if (skeleton != null) {
            skeleton.getState(request, ctx);
        }
    }

    @Override
    public void getChunk(DBREPLICATION.GetChunkRequest request, RpcContext ctx) {
        DBREPLICATIONServiceSkeleton skeleton = skeleton(request.getTargetDevice(), ctx);
        if (skeleton != null) {
            skeleton.getChunk(request, ctx);
        }
    }

    @Override
    public void sendReplicaSet(DBREPLICATION.SendReplicaSetRequest request, RpcContext ctx) {
        DBREPLICATIONServiceSkeleton skeleton = skeleton(request.getTargetDevice(), ctx);
        if (skeleton != null) {
            skeleton.sendReplicaSet(request, ctx);
        }
    }

    @Override
    public void streamDatabaseChanges(DBREPLICATION.StreamDatabaseChangesRequest request, RpcContext ctx) {
        DBREPLICATIONServiceSkeleton skeleton = skeleton(request.getTargetDevice(), ctx);
        if (skeleton != null) {
            skeleton.streamDatabaseChanges(request, ctx);
        }
    }

    /** The request names no device: it goes to the replica that holds the database. */
    @Override
    public void verifyCheckpointChecksum(DBREPLICATION.VerifyCheckpointChecksumRequest request, RpcContext ctx) {
        // One read of the volatile field gives one snapshot to iterate. The first replica whose
        // store lists the database and has a skeleton answers; replicas with no store yet are
        // skipped.
        for (DatabaseSystemApi replica : replicas.values()) {
            DatabaseSystem store = (DatabaseSystem) replica.peekStore();
            if (store != null && store.getDatabaseNames().contains(request.getDatabaseName())
                    && replica.getReplicationSkeleton() != null) {
                replica.getReplicationSkeleton().verifyCheckpointChecksum(request, ctx);
                return;
            }
        }
        // Reached when no replica holds the database, including when none is registered.
        ctx.sendErrorResponse(ErrorResponses.deviceNotAvailable("Database " + request.getDatabaseName()
                + " is not on a device of this service"));
    }

    @Override
    public void closeDatabaseStream(DBREPLICATION.CloseDatabaseStreamRequest request, RpcContext ctx) {
        DBREPLICATIONServiceSkeleton skeleton = skeleton(request.getTargetDevice(), ctx);
        if (skeleton != null) {
            skeleton.closeDatabaseStream(request, ctx);
        }
    }

    /**
     * Only the text after the last colon is parsed. With no colon, lastIndexOf gives -1, so "12"
     * is parsed whole. A non-numeric id such as "abc" returns null, which callers treat as an
     * unregistered device.
     */
    private DatabaseSystemApi find(String device) {
        try {
            // A qualified id ("prefix:12") names the device after its last colon.
            return replicas.get(Long.parseLong(device.substring(device.lastIndexOf(':') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sends the error response itself on a miss, so callers only need to return when null comes
     * back.
     */
    private DBREPLICATIONServiceSkeleton skeleton(String device, RpcContext ctx) {
        DatabaseSystemApi replica = find(device);
        if (replica == null || replica.getReplicationSkeleton() == null) {
            ctx.sendErrorResponse(ErrorResponses.deviceNotAvailable("Device " + device
                    + " not registered for database replication, device not present or OFFLINE."));
            return null;
        }
        return replica.getReplicationSkeleton();
    }
}
