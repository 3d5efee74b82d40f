/*
 * Collects the usage of each external storage location and keeps running totals of file count and
 * logical bytes as entries are added. The list is created on the first addUsage, so before that
 * hasUsages is false and getUsagesCount is 0. getUsages returns null until something is added and,
 * when asked to sort, needs at least one entry.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsageExternalStorageLocations {

    /**
     * The usage of one location, given by its identifier, with a file count and logical bytes; it
     * has no setters.
     */
    public static class ExternalStorageUsage {
        private String externalStorageLocationUuid;
        private long fileCount;
        private long logicalDiskSpace;

        public ExternalStorageUsage(String externalStorageLocationUuid,
                                    long fileCount,
                                    long logicalDiskSpace) {
            this.externalStorageLocationUuid = externalStorageLocationUuid;
            this.fileCount = fileCount;
            this.logicalDiskSpace = logicalDiskSpace;
        }

        public String getExternalStorageLocationUuid() {
            return externalStorageLocationUuid;
        }

        public long getFileCount() {
            return fileCount;
        }

        public long getLogicalDiskSpace() {
            return logicalDiskSpace;
        }
    }

    private List<ExternalStorageUsage> usages;
    private long totalFileCount;
    private long totalLogicalBytes;

    /**
     * Totals grow with each call. Adding (10 files, 500 bytes) and then (5, 300) gives 15 files
     * and 800 bytes.
     */
    public void addUsage(ExternalStorageUsage usage) {
        if (usages == null) {
            usages = new ArrayList<ExternalStorageUsage>();
        }

        usages.add(usage);

        totalFileCount += usage.getFileCount();
        totalLogicalBytes += usage.getLogicalDiskSpace();
    }

    /**
     * Sorts the stored list in place, from the largest to the smallest logical space, so 300, 800,
     * 500 becomes 800, 500, 300, and the new order remains for later calls. The internal list
     * itself is returned.
     */
    public List<ExternalStorageUsage> getUsages(boolean sortByLogicalBytes) {
        if (sortByLogicalBytes) {
            // Largest logical usage first.
            Collections.sort(usages, new Comparator<ExternalStorageUsage>() {
                @Override
                public int compare(ExternalStorageUsage o1, ExternalStorageUsage o2) {
                    return Long.compare(o2.getLogicalDiskSpace(), o1.getLogicalDiskSpace());
                }
            });
        }

        return usages;
    }

    public long getTotalFileCount() {
        return totalFileCount;
    }

    public long getTotalLogicalBytes() {
        return totalLogicalBytes;
    }

    public boolean hasUsages() {
        return usages != null && !usages.isEmpty();
    }

    public int getUsagesCount() {
        return usages == null ? 0 : usages.size();
    }
}
