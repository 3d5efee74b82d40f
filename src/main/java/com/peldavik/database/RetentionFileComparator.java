package com.peldavik.database;

import com.peldavik.replication.log.LogSequenceNumber;

import java.io.File;
import java.util.Comparator;
import java.util.function.Function;

/**
 * Orders the files a {@link RetentionCleaner} may free, oldest first: by the last LSN each file
 * holds, files with the same LSN by path so none of them is lost from a sorted set.
 */
class RetentionFileComparator implements Comparator<File> {

    private final Function<File, LogSequenceNumber> extractLSN;

    RetentionFileComparator(RetentionCleaner owner, Function<File, LogSequenceNumber> extractLSN) {
        this.extractLSN = extractLSN;
    }

    @Override
    public int compare(File left, File right) {
        // extractLSN must yield an LSN for every file compared.
        int byLsn = extractLSN.apply(left).compareWith(extractLSN.apply(right));
        // The path fallback makes compare return zero only for the same file, so a sorted set
        // keeps every file that shares an LSN.
        return byLsn != 0 ? byLsn : left.compareTo(right);
    }
}
