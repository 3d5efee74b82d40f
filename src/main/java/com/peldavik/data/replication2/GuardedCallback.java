/*
 * Wraps the owner's lease status listener. Each lease or cell change is timed into the per-device
 * latency metric and forwarded, inside an execution context entered with priority 2, to whichever
 * listener the owner holds at that moment.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.flease.Lease;
import com.peldavik.flease.LeaseStatusListener;
import com.peldavik.flease.cell.CellState;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyMetricInstance;

/**
 * Forwards lease status changes to the listener of the owner and records
 * the processing latency.
 */
class GuardedCallback implements LeaseStatusListener {

    final LatencyMetricInstance lock;

    final DeviceFleaseManager owner;

    GuardedCallback(DeviceFleaseManager owner, LatencyMetricInstance lock) {
        this.owner = owner;
        this.lock = lock;
    }

    @Override
    public void onLeaseChange(ByteString key,
            Lease lease) {
        final HistogramTimer timeScope = lock.start();
        try (ContextScope submitScope =
                ExecutionContext.enterWithPriority(2)) {
            // The owner's listener is volatile and may still be unset, in which case the change is
            // dropped.
            if (owner.listener != null) {
                owner.listener.onLeaseChange(key, lease);
            }
        } finally {
            // Stopped in finally, so the latency is recorded even when the listener throws.
            timeScope.stop();
        }
    }

    @Override
    public void onCellChange(
            ByteString name, CellState cell) {
        final HistogramTimer timeScope = lock.start();
        try (ContextScope submitScope =
                ExecutionContext.enterWithPriority(2)) {
            if (owner.listener != null) {
                owner.listener.onCellChange(name, cell);
            }
        } finally {
            timeScope.stop();
        }
    }
}
