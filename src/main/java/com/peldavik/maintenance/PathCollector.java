/*
 * Sorts visited task records with a filter into two collections that the caller supplies: ids of
 * rejected records go to one list, and ids of matching records go to the other.
 */
package com.peldavik.maintenance;

import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

import java.util.Collection;
import java.util.List;

class PathCollector implements TaskVisitor {
    final RecordFilter filter;
    final List unresolvedPaths;
    final Collection resolvedPaths;
    final MaintenanceApiImpl outerFactory;

    PathCollector(
            MaintenanceApiImpl outerFactory,
            RecordFilter filter,
            List unresolvedPaths,
            Collection resolvedPaths) {
        this.outerFactory = outerFactory;
        this.filter = filter;
        this.unresolvedPaths = unresolvedPaths;
        this.resolvedPaths = resolvedPaths;
    }

    @Override
    public boolean accept(TaskRecord taskRecord) {
        if (!filter.matches(taskRecord)) {
            // Rejected ids are stored as their toString form, so this list holds strings while the
            // resolved collection holds the raw id objects.
            unresolvedPaths.add(taskRecord.getId().toString());
            return false;
        }

        resolvedPaths.add(taskRecord.getId());
        // Both branches return false, so the result never reflects whether the filter matched.
        return false;
    }
}
