/*
 * Collects timestamped reset steps for one database replica and publishes the whole timeline as
 * text again on every step. recordStep appends a TimelineStep taken with System.nanoTime(). It
 * then stores toString() in PrimaryResetTask.resetLog under the key for that database and replica.
 */
package com.peldavik.db.task;

import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.db.replication.DeviceId;

import java.util.ArrayList;
import java.util.List;

class ResetTimeline {
    private final String databaseName;
    private final DeviceId replicaDevice;
    private final long startNanos;
    private final List steps;

    ResetTimeline(String databaseName, DeviceId replicaDevice) {
        super();
        this.databaseName = databaseName;
        this.replicaDevice = replicaDevice;
        this.startNanos = System.nanoTime();
        this.steps = new ArrayList();
    }

    public void recordStep(ResetStep step, String detail) {
        // A null detail leaves only the step name; otherwise the detail follows in brackets, e.g.
        // FINISH or FAIL[message].
        String stepWithDetail = step.toString() + (detail != null ? "[" + detail + "]" : "");
        steps.add(new TimelineStep(stepWithDetail, System.nanoTime()));
        PrimaryResetTask.resetLog.set(DatabaseLogKeys.logKey(databaseName, replicaDevice.toString()),
                this.toString());
    }

    @Override
    public synchronized String toString() {
        StringBuilder s = new StringBuilder();
        long previousNanos = startNanos;
        for (int i = 0; i < steps.size(); i++) {
            s.append(((TimelineStep) steps.get(i)).description);
            // Each entry shows the time since the previous step, and the first one the time since
            // construction. Example: steps at start+1.5 ms and start+4 ms print (+1.50 ms) and
            // (+2.50 ms).
            s.append(String.format(" (+%.2f ms), ",
                            (((TimelineStep) steps.get(i)).timestampNanos - previousNanos) / 1e6f)); // nanos to millis
            previousNanos = ((TimelineStep) steps.get(i)).timestampNanos;
        }
        return s.toString();
    }
}
