/*
 * Builds a per-service sensor that feeds the out-of-sync time metric, selected by service-uuid,
 * through ValueDelta over SYNC_THRESHOLD. It compares the result against MAX_SKEW with GREATER and
 * accepts no parameters.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueDelta;

import java.util.List;

class ClockOutOfSyncAlert extends AbstractSensor {
    /**
     * 15 * 60 evaluates to 900.0, which is passed to ValueDelta as its second argument.
     */
    private static final double SYNC_THRESHOLD = 15 * 60;
    /**
     * Wrapped in DoubleConstant2 as the right-hand side, so the comparison needs the delta to
     * exceed 3.
     */
    private static final int MAX_SKEW = 3;

    ClockOutOfSyncAlert(SensorType alertDef, MetricRegistry metrics,
            List<String> params) {
        super(alertDef, metrics, params);
        Preconditions.checkArgument(params.isEmpty());

        registerExpression(new Comparison(
                new ValueDelta(
                        metrics.select("/dir/time/out_of_sync", "service-uuid"),
                        SYNC_THRESHOLD),
                new DoubleConstant2(MAX_SKEW), ComparisonOp.GREATER));
    }

}
