package com.peldavik.b.f.replica;

import com.google.common.base.Function;

import java.io.File;

/**
 * Maps a log file name of a database to its file.
 */
class LogNameToFileFunction implements Function<String, File> {
    final TransactionLogManager logManager;
    final String db;

    LogNameToFileFunction(TransactionLogManager logManager, String db) {
        this.logManager = logManager;
        this.db = db;
    }

    @Override
    public File apply(String name) {
        // Each database has its own folder under the log directory: dbLogDirectory/db/name.
        return new File(new File(logManager.dbLogDirectory, db), name);
    }
}
