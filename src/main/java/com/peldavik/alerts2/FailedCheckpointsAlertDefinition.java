/*
 * Defines the failed-checkpoints alert type, whose instances OR-combine the checkpointer's
 * failed-task counter and the checkpoint-sync failed-fetch counter. The static initializer runs
 * once at class load, before any method here is called, and compares the two metrics' value types,
 * so getCheckpointValueType can report a single type for both. createInstance builds a
 * FailedCheckpointsAlert on the shared registry, and dispose forwards to the instance.
 */
package com.peldavik.alerts2;

import com.peldavik.proto.Metrics;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.replication.state.CheckpointSyncContext;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;

import java.util.List;

public class FailedCheckpointsAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "db.has_failed_checkpoints";

    static {
        // Both metrics feed one OrMerge, so their value types must agree. This is checked only
        // when assertions are enabled.
        assert(Checkpointer.FAILED_TASKS.getDescription().getValueType() == CheckpointSyncContext.failedFetchesMetric.getDescription().getValueType())
                : "Unexpected value type mismatch.";
    }

    /**
     * One type is returned for both metrics, which is valid because of the assertion above.
     */
    public static Metrics.MetricDescription.ValueType getCheckpointValueType() {
        return Checkpointer.FAILED_TASKS.getDescription().getValueType();
    }
    private final MetricRegistry metrics;

    public FailedCheckpointsAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // Params must be empty, or the alert's precondition throws IllegalArgumentException before
        // any expression is registered.
        return new FailedCheckpointsAlert(this, metrics, params);
    }

    @Override
    public void dispose(SensorInstance instance) {
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on databases that failed to create or fetch checkpoints.";
    }

    @Override
    public String getSuggestedAction() {
        return "Please check whether the device in question is nearing its capacity. " +
                "Also consider checking the service's log for more detailed error explanations.";
    }

    @Override
    public String getMessage() {
        // %(db)s names the label that the alert's OrMerge groups on, so one message is produced
        // per database.
        return "The database %(db)s on device %(device-id)s failed to create or fetch a checkpoint. "
                + "This can lead to availability issues if not resolved.";
    }

}
