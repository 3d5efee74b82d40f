/*
 * Sends a volume's replica set, its device ids and version, to the registry asynchronously. The
 * call is retried once per target. The result arrives through a ReplicaSetUpdateCallback, which
 * completes the given listener.
 */
package com.peldavik.metadata;

import com.peldavik.proto.RPC;
import com.peldavik.proto.DIRVOLUMES;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES.UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMES.UpdateReplicaSetResponse;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

/**
 * Updates the {@link ReplicaSet} of a volume in the registry.
 * */
public class ReplicaSetUpdater {
    private final DIRVOLUMESServiceClient registryClient;

    public ReplicaSetUpdater(DIRVOLUMESServiceClient registryClient) {
        this.registryClient = registryClient;
    }

    public void updateReplicaSet(ByteString volumeUuid, ReplicaSet replicaSet,
                                 Callback<Void, RPC.RPCHeader.ErrorResponse> listener) {
        // The version and device ids are copied into the request now, so later changes to the
        // ReplicaSet are not sent. The callback's log messages read the live set again when the
        // reply arrives.
        DIRVOLUMES.UpdateReplicaSetRequest request = DIRVOLUMES.UpdateReplicaSetRequest.newBuilder()
                .setUuidBytes(volumeUuid)
                .setReplicaSetVersion(replicaSet.getVersion())
                .addAllMetadataDeviceId(replicaSet.getDeviceIds()).build();

        RpcControl control = new RpcControl(DIRVOLUMES.UpdateReplicaSetResponse.getDefaultInstance());
        control.setRetryOptions(RetryOptions.forBehavior(RetryOptions.RetryBehavior.ONCE_PER_TARGET));
        // The listener is not called from this method; it completes only once the response or
        // failure reaches the callback.
        control.setDefaultExecutorListener(new ReplicaSetUpdateCallback(this, volumeUuid, replicaSet, listener));
        registryClient.updateReplicaSet(request, control);
    }
}
