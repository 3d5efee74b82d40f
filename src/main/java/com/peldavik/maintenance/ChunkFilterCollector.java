package com.peldavik.maintenance;

import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

import java.util.Collection;
import java.util.List;

/**
 * Splits scanned records by filter: names of non-matching records go to one list, matching names
 * to the other collection.
 */
class ChunkFilterCollector implements TaskVisitor {

    final MaintenanceApiImpl api;

    ChunkFilterCollector(
                MaintenanceApiImpl api,
                RecordFilter filter0,
                List unmatchedNames0,
                Collection matchedEntries0) {
        super();
        this.api = api;
        filter = filter0;
        unmatchedNames = unmatchedNames0;
        matchedEntries = matchedEntries0;
    }

    @Override
    public boolean accept(TaskRecord record) {
        // Never stops the scan; every record is visited.
        if (!filter.matches(record)) {
            unmatchedNames.add(record.getId().toString());
            return false;
        }
        matchedEntries.add(record.getId());
        return false;
    }

    final RecordFilter filter;
    final List unmatchedNames;
    final Collection matchedEntries;
}
