package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.util.UnitFormatter;

/**
 * A job of a batch whose clients measure against one server at the same time; a job that did not
 * succeed cancels the test run.
 */
class OneToManyTestJob extends NetworkTestJob {

    OneToManyTestJob(NetworkTestManager manager, NETWORKTESTMGMT.ConnectionTestJob job, Runnable onDone) {
        super(manager, job, onDone);
    }

    @Override
    protected boolean isAccepted(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        // Any outcome other than RESPONSE_SUCCESS is not accepted, and per the class rule that
        // cancels the run.
        return result.getTestResult()
                == NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_SUCCESS;
    }

    @Override
    protected String formatResult(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        // The two "-" fill the source and target slots, because many clients measure against one
        // server here.
        return String.format("1:N %s:%s %s %s/s, 99.5pct <%d micros, max %d micros",
                "-",
                "-",
                result.getTestResult(),
                UnitFormatter.formatDecimalBytes(bytesSentPerSecond(result)),
                latencyPercentile99(result),
                result.getMaxLatencyMicros());
    }
}
