package com.peldavik.rdma;

import com.peldavik.rpc.admission.AdmissionWaiter;
import com.peldavik.rpc.admission.RpcTarget;

/**
 * Unblocks a target on the native side once admission control can take its requests again.
 */
class AdmissionCallback implements AdmissionWaiter {
    final RdmaServerWorker owner;
    final RpcTarget target;

    AdmissionCallback(RdmaServerWorker owner, RpcTarget target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void resume() {
        RdmaBridge.setTargetBlocked(target.getRpcTarget(), target.getPriority(), target.getIsFifo(),
                false /* unblock */);
    }
}
