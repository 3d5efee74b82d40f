/*
 * A singleton Guava predicate used when checking whether a bucket is empty: apply calls isVisible,
 * which rejects names with either multipart staging prefix and files starting with .snapshots,
 * while directories named .snapshots still count as visible.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Predicate;
import com.peldavik.client.FileInfo;

/**
 * Hides multipart staging entries and non-directory .snapshots entries when checking whether a
 * bucket is empty.
 */
class VisibleEntryFilter implements Predicate<FileInfo> {
    private static final int MAX_ATTEMPTS = 6;

    static final VisibleEntryFilter INSTANCE = new VisibleEntryFilter();

    private VisibleEntryFilter() {
    }

    public boolean isVisible(FileInfo entry) {
        return !entry.getBaseName().startsWith(".peldavik.s3.multipart") &&
                !entry.getBaseName().startsWith(".peldavik_s3_upload")
                && (entry.isDirectory() ||
                        !entry.getBaseName().startsWith(".snapshots"));
    }

    @Override
    public boolean apply(FileInfo entry) {
        return isVisible(entry);
    }
}
