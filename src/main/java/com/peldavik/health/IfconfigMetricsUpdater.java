/*
 * Publishes per-interface packet error counts. start schedules an IfconfigUpdateTask holding this
 * updater on the caller's pool, first immediately and then every UPDATE_INTERVAL. updateMetrics
 * writes each interface's count from a NetworkInterfaceStats into its own labeled series. shutdown
 * cancels only that task and leaves the pool to its owner.
 */
package com.peldavik.health;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IfconfigMetricsUpdater {

    public static final TimeConstant UPDATE_INTERVAL = new TimeConstant(
           "common.updateIfconfigMetricInterval", 5, TimeUnit.MINUTES);

    static final Metric PACKET_ERRORS =
            new Metric("/device/ifconfig/packet_errors", Unit.NO_UNIT,
                    "total packet transmission/reception errors on interface");

    private final NamedThreadPool executor;
    private ScheduledFuture scheduled;

    public IfconfigMetricsUpdater(NamedThreadPool executor) {
        this.executor = executor;
    }

    public void start() {
        scheduled = executor.schedulePeriodic(new IfconfigUpdateTask(this), 0,
                UPDATE_INTERVAL.getInMs());
    }

    void updateMetrics(NetworkInterfaceStats stats) {
        for (Map.Entry<String, Long> errorEntry : stats.getErrorCounts().entrySet()) {
            // Values are overwritten on each call. An interface missing from later stats keeps its
            // last published value.
            String[] labels = new String[] {"interface-name=" + errorEntry.getKey()};
            PACKET_ERRORS.set(labels, errorEntry.getValue());
        }
    }

    public void shutdown() {
        if (scheduled != null) {
            scheduled.cancel(true);
        }
    }

}
