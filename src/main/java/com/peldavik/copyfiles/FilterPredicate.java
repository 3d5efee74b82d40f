package com.peldavik.copyfiles;

import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Accepts an entry when it matches every filter of the job. Directories always pass, so the
 * listing still descends into them.
 */
class FilterPredicate implements Predicate {
    private final Collection<MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter> filters;

    FilterPredicate(Collection filters) {
        this.filters = filters;
    }

    @Override
    public boolean test(Object entry) {
        InodeMetadata file = (InodeMetadata) entry;
        // With no filters everything is accepted, before the clock is even read.
        if (filters.isEmpty() || file.getFileType() == FileType.DIRECTORY) {
            return true;
        }
        // The clock is read once per entry, so all filters of one entry see the same time.
        long timeNowSec = Clock.currentTimeSeconds();
        for (MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter filter : filters) {
            // Stops at the first filter the file fails to match.
            if (!FileLister.matchesFilter(file, filter, timeNowSec)) {
                return false;
            }
        }
        return true;
    }
}
