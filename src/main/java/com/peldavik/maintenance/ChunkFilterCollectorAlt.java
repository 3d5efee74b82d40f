/*
 * Visits task records and splits their ids by a RecordFilter. Non-matching ids are stored as
 * strings in unmatchedNames, and matching ids are stored as returned by getId in matchedEntries.
 * The caller supplies both collections and reads them after the visit.
 */
package com.peldavik.maintenance;

import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

import java.util.Collection;
import java.util.List;

class ChunkFilterCollectorAlt implements TaskVisitor {

    final MaintenanceApiImpl api;

    ChunkFilterCollectorAlt(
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
        // Both branches return false, so the return value does not depend on whether the record
        // matched.
        return false;
    }

    final RecordFilter filter;
    final List unmatchedNames;
    final Collection matchedEntries;
}
