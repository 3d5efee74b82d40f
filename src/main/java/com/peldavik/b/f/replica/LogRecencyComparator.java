package com.peldavik.b.f.replica;

import java.io.File;
import java.util.Comparator;

/**
 * Orders log files by the LSN they start with, so the maximum is the latest log of a database.
 */
class LogRecencyComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        // Same order as LogNameComparator; only the file name counts, not its folder.
        return TransactionLogManager.parseSequenceNumber(a.getName())
                .compareWith(TransactionLogManager.parseSequenceNumber(b.getName()));
    }
}
