/*
 * Visits task records and sorts their ids with a RecordFilter. Ids of non-matching records go as
 * strings into unmatchedNames, and ids of matching records go unchanged into matchedEntries. Both
 * collections are supplied and owned by the caller.
 */
package com.peldavik.maintenance;

import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

import java.util.Collection;
import java.util.List;

class ChunkFilterCollector implements TaskVisitor {

    final MaintenanceApiImpl api;

    ChunkFilterCollector(
                MaintenanceApiImpl api,
                RecordFilter filter,
                List unmatchedNames,
                Collection matchedEntries) {
        super();
        this.api = api;
        this.filter = filter;
        this.unmatchedNames = unmatchedNames;
        this.matchedEntries = matchedEntries;
    }

    @Override
    public boolean accept(TaskRecord record) {
        if (!filter.matches(record)) {
            unmatchedNames.add(record.getId().toString());
            return false;
        }
        matchedEntries.add(record.getId());
        // Returns false in both branches, so the filter only decides which collection receives the
        // id.
        return false;
    }

    final RecordFilter filter;
    final List unmatchedNames;
    final Collection matchedEntries;
}
