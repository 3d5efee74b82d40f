package com.peldavik.s3.multipart;

import com.peldavik.s3.acl.S3Object;

import java.util.Comparator;

/**
 * Orders the parts of a multipart upload: each part is named by its number.
 */
final class PartOrdering {

    /**
     * Compares numerically, so part 10 sorts after part 9; a non-numeric name throws
     * NumberFormatException.
     */
    static final Comparator<S3Object> BY_PART_NUMBER =
            Comparator.comparingLong(part -> Long.parseLong(part.getName()));

    private PartOrdering() {
    }
}
