/*
 * Accumulates counters over a log replay and formats them for the replay summary. LogReplayer
 * writes durationMs once replay ends and logs toString as part of its closing message.
 */
package com.peldavik.replication.log;

import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.util.UnitFormatter;

public class LogReplayStatistics {
    long operationCount;
    long updateCount;
    long bytesProcessed;
    long epochChangeCount;
    long checkpointCount;
    public long durationMs;

    public void record(LogEntry entry) {
        // Only serialized entries have a byte size, so bytesProcessed may cover fewer entries than
        // operationCount.
        if (entry.isSerialized()) {
            bytesProcessed += entry.getSerializedSize();
        }
        operationCount++;
        switch (entry.getEntryType()) {
            case EPOCH_CHANGE:
                epochChangeCount++;
                break;
            case UPDATE:
                updateCount++;
                // A checkpoint is also an update, so it raises both updateCount and
                // checkpointCount.
                if (((UpdateLogEntry) entry).isCheckpoint()) {
                    checkpointCount++;
                }
            default:
        }
    }

    @Override
    public String toString() {
        // The rate is operations per second, truncated by integer division; for example, 12000
        // operations in 6000 ms gives 2000.
        return operationCount + " operations (" + UnitFormatter.formatBinaryBytes(bytesProcessed) + "), " +
                updateCount + " updates, " +
                epochChangeCount + " epoch changes, " +
                checkpointCount + " checkpoint triggers, " +
                "in " + UnitFormatter.formatShortDuration(durationMs) +
                // Do not report transactions / s if processing took 5 seconds or less
                (durationMs > 5000L ? " (" + (operationCount * 1000L / durationMs) + " updates/s)" : "");
    }
}
