package com.peldavik.b.f.replica;

import java.util.Comparator;

/**
 * Orders log file names by the LSN they start with, oldest first (3.9.dbl before 3.17.dbl).
 */
class LogNameComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        // Parsed LSNs are compared, not the text: as strings 3.17.dbl would sort before 3.9.dbl.
        return TransactionLogManager.parseSequenceNumber(a)
                .compareWith(TransactionLogManager.parseSequenceNumber(b));
    }
}
