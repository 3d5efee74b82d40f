package com.peldavik.b.f.replica;

import com.peldavik.replication.log.LogSequenceNumber;

import java.io.File;
import java.util.function.Function;

/**
 * Gives the retention cleaner the LSN up to which a log file holds entries: the first LSN of the
 * next log file of the database (the file ends before it), or null for the latest log, which is
 * never deleted.
 */
class LogFileDeleter implements Function<File, LogSequenceNumber> {
    final TransactionLogManager logManager;

    LogFileDeleter(TransactionLogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public LogSequenceNumber apply(File file) {
        // The result is the smallest first LSN greater than this file's; e.g. with 3.9.dbl,
        // 3.17.dbl and 4.1.dbl, 3.9.dbl gets 3.17.
        LogSequenceNumber first = TransactionLogManager.parseSequenceNumber(file.getName());
        String[] names = file.getParentFile().list(TransactionLogManager.logFileFilter);
        LogSequenceNumber next = null;
        // list() gives null when the folder cannot be read; the file is then handled like the
        // latest log.
        if (names != null) {
            for (String name : names) {
                LogSequenceNumber lsn = TransactionLogManager.parseSequenceNumber(name);
                if (lsn.compareWith(first) > 0 && (next == null || lsn.compareWith(next) < 0)) {
                    next = lsn;
                }
            }
        }
        return next;
    }
}
