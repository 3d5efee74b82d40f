/*
 * Handles a single-pair connection test. It accepts every result, so it never sets the manager's
 * cancelled flag. Its summary line starts with "1:1" and gives the test result, the send
 * throughput, the 99.5th-percentile latency bucket bound and the maximum latency.
 */
package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult;
import com.peldavik.util.UnitFormatter;

class OneToOneTestJob extends NetworkTestJob {

    /**
     * Holds the same manager as the inherited field, which it hides.
     */
    final NetworkTestManager manager;

    OneToOneTestJob(NetworkTestManager manager, NETWORKTESTMGMT.ConnectionTestJob job, Runnable onDone) {
        super(manager, job, onDone);
        this.manager = manager;
    }

    @Override
    protected boolean isAccepted(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        // Because every result is accepted, onResult runs onDone unless the run was already
        // cancelled.
        return true;
    }

    @Override
    protected String formatResult(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        return String.format("1:1 %s:%s %s %s/s, 99.5pct <%d micros, max %d micros",
                "-",
                "-",
                result.getTestResult(),
                UnitFormatter.formatDecimalBytes(bytesSentPerSecond(result)),
                latencyPercentile99(result),
                result.getMaxLatencyMicros());
    }

}
