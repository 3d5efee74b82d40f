/*
 * Relays each check-object RPC reply to the ScrubResponseHandler shared by one replica set. The
 * reply is tagged with the device key of the replica it was sent to, so the handler can tell the
 * replicas' replies apart.
 */
package com.peldavik.f.scrub;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class CheckObjectCallback implements ResponseCallback {
    final ReplicaSetOperations owner;
    final ScrubResponseHandler collector;
    final DeviceInfo device;
    
    CheckObjectCallback(ReplicaSetOperations owner, ScrubResponseHandler collector, DeviceInfo device) {
        this.owner = owner;
        this.collector = collector;
        this.device = device;
    }

    @Override
    public void handleResponse(RpcControl response) {
        // Every reply is handed over, failed or not; reading errors out of the response is left to
        // the handler.
        collector.onCheckObjectResponse(device.getDeviceKey(), response);
    }
}
