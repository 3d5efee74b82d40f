package com.peldavik.metadata.dump;

import com.peldavik.proto.MRCDATAMODEL.PosixAttributes;

/**
 * One index record as text, with the POSIX attributes of an inode record (else null) and the
 * decoded key; toString returns the text.
 */
class FormattedRecord {
    final String text;
    /**
     * Null for records that are not inode records.
     */
    final PosixAttributes attributes;
    final NamedValue key;

    FormattedRecord(String text, PosixAttributes attributes, NamedValue key) {
        this.text = text;
        this.attributes = attributes;
        this.key = key;
    }

    @Override
    public String toString() {
        // String concatenation and printing use the formatted text.
        return text;
    }
}
