package com.peldavik.db.replication.async;

import com.peldavik.proto.DBREPLICATION;
import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.MessageLookup;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesRequest;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

/**
 * Creates a request for initiating a database change stream and records the resolved target device in
 * {@link ReplicationSubscription#targetDeviceIdText}.
 */
class StreamRequestFactory implements MessageLookup {
    final ReplicationSubscription subscription;
    final String databaseName;

    StreamRequestFactory(ReplicationSubscription subscription, String databaseName) {
        this.subscription = subscription;
        this.databaseName = databaseName;
    }

    /**
     * Called when the RPC layer has picked a target; the chosen device id is stored on the
     * subscription before the request is built, so the request and the subscription always name
     * the same device.
     */
    @Override
    public Message findMessage(String targetDeviceId) {
        // Only metadata devices are valid stream sources; the assertion message carries the
        // offending id.
        assert RpcTargets.hasTargetType(targetDeviceId, TargetType.METADATA_DEVICE) : targetDeviceId;

        // Remember the resolved target device without its type prefix
        subscription.targetDeviceIdText = RpcTargets.stripTargetPrefix(targetDeviceId);

        // The stream resumes from the subscription's last LSN, so changes already applied locally
        // are not requested again.
        return DBREPLICATION.StreamDatabaseChangesRequest.newBuilder()
                    .setStreamId(subscription.streamId)
                    .setDatabaseName(databaseName)
                    .setLsn(subscription.getLastLsn().toProto())
                    .setTargetDevice(subscription.targetDeviceIdText)
                    .build();
    }
}
