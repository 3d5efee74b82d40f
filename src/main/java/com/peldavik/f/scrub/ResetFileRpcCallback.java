/*
 * Forwards each reset-file RPC reply to the shared ReplicaResultCollector under the device's key.
 * There it is counted as a success or a failure toward the single callback of the reset.
 */
package com.peldavik.f.scrub;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class ResetFileRpcCallback implements ResponseCallback {
    final ReplicaSetOperations owner;
    final ReplicaResultCollector collector;
    final DeviceInfo device;
    
    ResetFileRpcCallback(ReplicaSetOperations owner, ReplicaResultCollector collector, DeviceInfo device) {
        this.owner = owner;
        this.collector = collector;
        this.device = device;
    }

    @Override
    public void handleResponse(RpcControl response) {
        // The collector needs one call per submitted task for its pending count to reach zero.
        collector.recordResult(device.getDeviceKey(), response);
    }
}
