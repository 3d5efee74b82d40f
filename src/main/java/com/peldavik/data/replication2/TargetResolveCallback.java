/*
 * Completes an endpoint lookup for one flease target. When endpoints arrive, it stops the lookup
 * timer and sets the first address on the target's PerTargetQueue, which releases that queue's
 * held-back permits. A null or empty result, or a failed lookup, instead asks FleaseUdpSender to
 * prune the target's queue.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Endpoint;

import java.util.List;

/**
 * Callback class for device target resolution.
 * If successful, it sets the first endpoint on the PerTargetQueue,
 * otherwise it prunes the queue of the target.
 */
class TargetResolveCallback extends Callback {

    final MetricTimer timer;

    final DeviceTarget target;

    final PerTargetQueue queue;

    final FleaseUdpSender owner;

    TargetResolveCallback(FleaseUdpSender owner,
            MetricTimer timer, DeviceTarget target,
                    PerTargetQueue queue) {
        this.owner = owner;
        this.timer = timer;
        this.target = target;
        this.queue = queue;
    }

    public void handleEndpoints(List<Endpoint> endpoints) {
        timer.stop();
        // Null and empty results both prune instead of setting an endpoint, since setEndpoint
        // asserts a non-null address.
        if (endpoints == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Flease message target %s is inaccessible", target);
            }
            owner.pruneQueue(target);
            return;

        } else if (endpoints.isEmpty()) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Flease message target %s has an empty list of endpoints", target);
            }
            owner.pruneQueue(target);
            return;
        }

        // Only the first endpoint is used; setEndpoint has no effect if the queue was closed in
        // the meantime.
        queue.setEndpoint(endpoints.get(0).getAddress());
    }

    public void onResolveFailed(ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "Cannot resolve rpc target '%s', flease messages dropped: %s",
                target.getPrefixedName(), error);
        // Pruned like the empty case, but logged at warn level because the queued flease messages
        // are dropped.
        owner.pruneQueue(target);
    }

    @Override
    public void handle(Object o) {
        // Unchecked cast: the resolver must deliver a List of Endpoint, or a ClassCastException is
        // raised inside handleEndpoints on first element access.
        handleEndpoints((List<Endpoint>) o);
    }

    @Override
    public void onError(Object o) {
        onResolveFailed((ErrorResponse) o);
    }
}
