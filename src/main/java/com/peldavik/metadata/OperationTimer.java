/*
 * Tracks one in-flight metadata operation. Construction increments that operation's in-flight
 * gauge, and also a per-tenant counter when a tenant uuid is given. complete records the duration
 * and decrements the gauge. cancel decrements the gauge and, if present, the tenant counter.
 */
package com.peldavik.metadata;

import com.peldavik.metrics.Counter;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.rpc.CancelHandle;

class OperationTimer implements CancelHandle {
    private final PerOperationMetrics metrics;
    private final LatencyMetricInstance durationHistogram;
    private final Counter tenantCounter;
    final OperationMetrics owner;

    OperationTimer(OperationMetrics owner, MetadataOperation operation, String tenantUuid, String volumeUuid) {
        this.owner = owner;
        // The tenant counter is labelled with the operation, tenant and volume, as in
        // op=X,tenant-uuid=T,volume-uuid=V. With a null tenant uuid no counter is created or
        // touched.
        if (tenantUuid != null) {
            String traceMetricRef = "op=" + operation
                    + ",tenant-uuid=" + tenantUuid
                    + ",volume-uuid=" + volumeUuid;
            this.tenantCounter = OperationMetrics.operationsTotalMetric.counter(traceMetricRef);
            tenantCounter.increment();
        } else {
            this.tenantCounter = null;
        }
        // Per-operation metrics are indexed by the enum ordinal, so perOperation needs one entry
        // per operation constant, in declaration order.
        this.metrics = owner.perOperation[operation.ordinal()];
        this.metrics.requestGauge.increment();
        this.durationHistogram = metrics.durationHistogram;
    }

    /**
     * @param nanos recorded divided by 1000
     * */
    @Override
    public void complete(long nanos) {
        // Stored in microseconds using integer division; for example, 2,500,999 ns records 2500.
        durationHistogram.record(nanos / 1000);
        metrics.requestGauge.decrement();
    }

    @Override
    public void cancel() {
        metrics.requestGauge.decrement();
        if (tenantCounter != null) {
            tenantCounter.decrement();
        }
    }
}
