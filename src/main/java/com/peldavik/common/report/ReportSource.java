package com.peldavik.common.report;

import com.peldavik.proto.MRCMANAGEMENT;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The volume usages a service last collected, as rows of a report: one row per volume with its
 * file, directory and error counts and logical size.
 */
public class ReportSource {

    private final Supplier<Collection<MRCMANAGEMENT.VolumeUsage>> usages;

    public ReportSource(Supplier<Collection<MRCMANAGEMENT.VolumeUsage>> usages) {
        this.usages = usages;
    }

    /** Volume uuid to a one-line summary of its usage, ordered by uuid. */
    public Map<String, String> getRows() {
        // A null collection, as before any usage was collected, yields an empty map.
        Collection<MRCMANAGEMENT.VolumeUsage> current = usages.get();
        // The TreeMap orders rows by uuid; a repeated uuid keeps the last usage's row.
        Map<String, String> rows = new TreeMap<>();
        for (MRCMANAGEMENT.VolumeUsage usage : current == null
                ? Collections.<MRCMANAGEMENT.VolumeUsage>emptyList() : current) {
            MRCMANAGEMENT.VolumeUsage.Usage total = usage.getTotalUsage();
            // All four getters are formatted with %d as whole numbers.
            rows.put(usage.getVolumeUuid(), String.format("files %d, directories %d, errors %d, logical bytes %d",
                    total.getFileCount(), total.getDirectoryCount(), total.getErrorCount(), total.getLogicalBytes()));
        }
        return rows;
    }
}
