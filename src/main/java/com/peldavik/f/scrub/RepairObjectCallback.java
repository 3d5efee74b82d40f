/*
 * Passes each RPC response for one repair request to the collector, keyed by the device chosen
 * when the callback was built.
 */
package com.peldavik.f.scrub;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

/**
 * Records the repair outcome for the device the task targeted.
 */
class RepairObjectCallback implements ResponseCallback {
    final ReplicaSetOperations owner;
    final ReplicaResultCollector collector;
    final DeviceTarget device;
    
    RepairObjectCallback(ReplicaSetOperations owner, ReplicaResultCollector collector, DeviceTarget device) {
        this.owner = owner;
        this.collector = collector;
        this.device = device;
    }

    @Override
    public void handleResponse(RpcControl response) {
        // The response is recorded as it is, with no check here of whether the repair succeeded.
        collector.recordResult(device, response);
    }
}
