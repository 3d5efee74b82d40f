package com.peldavik.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;
import com.peldavik.util.FileUtils;
import com.peldavik.util.UnitFormatter;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.function.Function;

public class RetentionCleaner {

    /** Counts the times files were tried to be deleted to free space. */
    public static final Metric lowDiskSpaceConditionsMetric =
        new Metric("/db/retention/low_disk_space_conditions", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times old checkpoint or log files were tried to be deleted to free device space");

    private final int keepCount;
    private final int minRetainedCount;
    private final long retentionPeriodMs;

    /**
     * Creates a new cleaner.
     */
    public RetentionCleaner(int minRetainedCount, int keepCount, long retentionPeriodMs) {
        this.minRetainedCount = minRetainedCount;
        this.keepCount = keepCount;
        this.retentionPeriodMs = retentionPeriodMs;
    }

    /**
     * Selects outdated files to free up space in the device containing <code>currentDir</code>. Does NOT check the maxLsn
     * against the local retention manager.
     *
     * @param databaseName               name of the DB instance
     * @param logName                    name of the log within the database
     * @param files                      files to consider for deletion
     * @param extractLSN                 function to extract the LSN from a file
     * @param orderingMaxLSN             only files with max LSN less than or equal to this are considered for deletion
     * @param requiredUsableSpaceInBytes required space in <code>currentDir</code>
     * @return The files selected for deletion.
     */
    public Collection selectFilesToFree(String databaseName, String logName, Iterable<File> files,
                                        Function<File, LogSequenceNumber> extractLSN,
                                        LogSequenceNumber orderingMaxLSN,
                                        long requiredUsableSpaceInBytes) {

        // An all-zero ordering LSN would admit no file, so callers must pass a real upper bound.
        assert !orderingMaxLSN.equals(LogSequenceNumber.ZERO);

        // Order the candidate files.
        SortedSet orderedFiles = Sets.newTreeSet(new RetentionFileComparator(this, extractLSN));

        // Iterate over all given files to sort out those eligible for deletion
        for (File file : files) {
            LogSequenceNumber maxLSN = extractLSN.apply(file);
            // Files whose LSN cannot be extracted return null and are never candidates.
            if (maxLSN != null && maxLSN.compareWith(orderingMaxLSN) <= 0) {
                orderedFiles.add(file);
            }
        }

        if (orderedFiles.isEmpty()) {
            return orderedFiles;
        }

        long spaceToFree = 0;
        // All candidates are assumed to share one directory; free space is measured only on the
        // first file's parent.
        File currentDir = ((File) orderedFiles.first()).getParentFile();
        if (currentDir == null) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "Unable to determine parent directory of %s to free device space there, if necessary.",
                ((File) orderedFiles.first()).getAbsolutePath());
        } else {
            long availableSpace = currentDir.getUsableSpace();
            // Example: 10 GiB required with 4 GiB usable gives 6 GiB to free; zero or negative
            // means no pressure.
            spaceToFree = requiredUsableSpaceInBytes - availableSpace;
        }

        // Record the low disk space conditions to a metric
        if (spaceToFree > 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "Trying to free %s in %s to have at least %s usable. At least %d files will be retained.",
                UnitFormatter.formatBinaryBytes(spaceToFree), currentDir.getAbsolutePath(),
                UnitFormatter.formatBinaryBytes(requiredUsableSpaceInBytes), minRetainedCount);

            RetentionCleaner.lowDiskSpaceConditionsMetric.add(
                DatabaseLogKeys.logKey(databaseName, logName),
                1);
        } else {
            // Without pressure the metric is still initialized so the key appears with value zero.
            RetentionCleaner.lowDiskSpaceConditionsMetric.add(
                DatabaseLogKeys.logKey(databaseName, logName), 0);

        }

        // Shrink the list to the minimum we need to free but retain at least the minimum count.
        List toFree = Lists.newArrayList();
        long currentTime = Clock.currentTimeMillis();
        for (Iterator it = orderedFiles.iterator(); it.hasNext(); ) {

            // Can't delete files if we have to retain the minimum count.
            if (orderedFiles.size() <= minRetainedCount) {
                break;
            }

            File currentFile = (File) it.next();
            // Age comes from the file's modification time against the clock read once before the
            // loop.
            boolean retentionPeriodExpired = (currentTime - currentFile.lastModified()) > retentionPeriodMs;

            // A file goes when its period expired, or when keeping it breaks the keep count or
            // space pressure.
            if (retentionPeriodExpired || !willKeep(orderedFiles.size(), spaceToFree)) {

                // Free the space right away if we have to.
                if (spaceToFree > 0) {
                    try {
                        // Only under space pressure are files deleted here; otherwise they are
                        // just returned for the caller to delete.
                        spaceToFree -= FileUtils.deleteRecursively(currentFile);
                    } catch (ErrorResponseException e) {
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Unable to delete " + currentFile.getAbsolutePath() + ": " + e.getMessage());
                        // A failed delete leaves the file in the set so it keeps counting toward
                        // the retained minimum.
                        continue;
                    }
                }

                // Remove from ordered set so the count is correct.
                it.remove();

                toFree.add(currentFile);
            }
        }

        // Space still short after the loop means the minimum count blocked further deletion.
        if (spaceToFree > 0) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "Unable to free additional %s in %s to have at least %s usable," +
                    " as at least %d directories/files must be retained. File creation might be constrained here. Please move to a " +
                    "larger device.",
                UnitFormatter.formatBinaryBytes(spaceToFree),
                currentDir.getAbsolutePath(), UnitFormatter.formatBinaryBytes(requiredUsableSpaceInBytes),
                minRetainedCount);
        }

        return toFree;
    }

    /**
     * @return <code>true</code> if a file may be kept given the remaining count and the space still to free
     */
    private boolean willKeep(int remaining, long spaceToFree) {
        // Example: keepCount 5, minRetainedCount 2; with 4 left and space to free, keeping is
        // refused until 2 remain.
        return remaining <= keepCount && (remaining <= minRetainedCount || spaceToFree <= 0);
    }
}
