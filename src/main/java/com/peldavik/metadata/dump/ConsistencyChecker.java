package com.peldavik.metadata.dump;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database2.IndexRecord2;

import java.io.PrintStream;

/**
 * Runs consistency checks along a log dump: every printed record goes to each check, and after
 * each log entry every check reports its findings.
 */
class ConsistencyChecker implements RecordDumpListener {
    private final EntryHandler[] checks;

    ConsistencyChecker(EntryHandler... checks) {
        this.checks = checks;
    }

    @Override
    public void onRecord(IndexRecord2 record, PrintStream output) throws InvalidProtocolBufferException {
        // Each record goes to every check, in the order the checks were given.
        for (EntryHandler check : checks) {
            check.apply(record, output);
        }
    }

    @Override
    public void onEntryEnd(PrintStream output) {
        for (EntryHandler check : checks) {
            // Checks are verified after each log entry, not once at the end of the dump.
            check.verify(output);
        }
    }
}
