package com.peldavik.b.f.replica;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the transaction log files of a database folder (epoch.sequence.dbl).
 */
class LogFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // matches() needs the whole name to fit the pattern, not just a part of it.
        return TransactionLogManager.logFilePattern.matcher(name).matches();
    }
}
