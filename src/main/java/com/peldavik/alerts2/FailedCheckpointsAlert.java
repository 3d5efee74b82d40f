/*
 * Builds a sensor with no parameters from two comparisons: failed checkpoint tasks above zero and
 * failed checkpoint fetches above zero. Both metrics are selected by DEVICE_AND_DB_PARAMS, and the
 * sensor registers the two comparisons merged by OrMerge.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.replication.state.CheckpointSyncContext;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.OrMerge;

import java.util.List;

class FailedCheckpointsAlert extends AbstractSensor {

    FailedCheckpointsAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        Preconditions.checkArgument(params.isEmpty());
        // Uses the metric name from Checkpointer.FAILED_TASKS, so the sensor follows that metric.
        Comparison checkpointFailedIssue = new Comparison(
                metrics.select(Checkpointer.FAILED_TASKS.getName(), DEVICE_AND_DB_PARAMS),
                        DoubleConstant2.ZERO, ComparisonOp.GREATER);
        // Fetch failures come from the metric of the replication checkpoint sync context.
        Comparison fetchFailedIssue = new Comparison(
                metrics.select(CheckpointSyncContext.failedFetchesMetric.getName(),
                        DEVICE_AND_DB_PARAMS),
                        DoubleConstant2.ZERO, ComparisonOp.GREATER);

        // Only the merged expression is registered, not the two comparisons on their own; the "db"
        // argument is passed to OrMerge as is.
        registerExpression(new OrMerge(checkpointFailedIssue, fetchFailedIssue, "db"));
    }

}
