package com.peldavik.b.f.replica;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the database folders in the log directory of a device.
 */
class DatabaseDirFilter implements FilenameFilter {
    final TransactionLogManager logManager;

    DatabaseDirFilter(TransactionLogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Any subdirectory counts as a database folder; plain files in the log directory are
        // skipped.
        return new File(dir, name).isDirectory();
    }
}
