/*
 * Deferred remove-replica request: when run, it removes deviceId from the corrector's stripe, with
 * the captured set's version as the expected version, and reports to listener.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL;

class RemoveReplicaAction implements Runnable {
    final ReplicaSetCorrector parent;
    final FILEDATAMODEL.ReplicaSet replicaSet;
    final long deviceId;
    final boolean keepFinal;
    final Callback listener;

    RemoveReplicaAction(ReplicaSetCorrector parent, FILEDATAMODEL.ReplicaSet replicaSet,
            long deviceId, boolean keepFinal, Callback listener) {
        this.parent = parent;
        this.replicaSet = replicaSet;
        this.deviceId = deviceId;
        this.keepFinal = keepFinal;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The erase flag is evaluated at run time, after next() has already taken this device.
        // Data is erased only when no deletes remain and either keepFinal is false or retainsCopy
        // is false. Example: none left, keepFinal true, retainsCopy true gives false.
        parent.replicaOperations.removeReplica(parent.stripe.getVolumeId(),
                parent.stripe.getGlobalFileId(),
                parent.stripe.getSegmentOffset(),
                parent.stripe.getStripeId(), replicaSet.getVersion(), deviceId,
                !parent.deleteIds.hasNext() && (!keepFinal || !parent.retainsCopy),
                parent.operationContext, listener);
    }
}
