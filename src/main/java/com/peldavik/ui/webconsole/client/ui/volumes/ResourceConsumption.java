/*
 * Converts a flat list of AccountingResources for one consumer type into totals plus two
 * TopConsumers, one for allocated and one for physical disk space. Each disk-space resource
 * becomes a Consumer whose entity identifier is HDD, SSD or NVMe. File, directory and
 * file-with-error counts are summed separately. The constructor is private, so
 * convertToResourceConsumption is the only way to create an instance, and every field is read-only
 * afterwards.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;

import java.util.List;

/**
 * Mapper class to convert a list of AccountingResources to ResourceConsumption objects. Offers specific getter methods
 * to get the allocated and physical disk space TopConsumers.
 */
public class ResourceConsumption {

    /**
     * Used as entity identifiers, so each Consumer in the TopConsumers is labelled by its media
     * type.
     */
    public static final String HDD_HUMAN_READABLE = "HDD";
    public static final String SSD_HUMAN_READABLE = "SSD";
    public static final String NVME_HUMAN_READABLE = "NVMe";

    /**
     * Sum of the allocated values for all three media types.
     */
    private long totalAllocated;
    /**
     * Sum of the physical values for all three media types.
     */
    private long totalPhysical;

    private long fileCount;
    private long directoryCount;
    private long fileWithErrorCount;

    /**
     * Null when the source list held no disk-space resource of any kind.
     */
    private TopConsumer allocatedDiskSpace;
    private TopConsumer physicalDiskSpace;

    public long getTotalAllocated() {
        return totalAllocated;
    }

    public long getTotalPhysical() {
        return totalPhysical;
    }

    public TopConsumer getAllocated() {
        return allocatedDiskSpace;
    }

    public TopConsumer getPhysical() {
        return physicalDiskSpace;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getDirectoryCount() {
        return directoryCount;
    }

    public long getFileWithErrorCount() {
        return fileWithErrorCount;
    }

    /**
     * Takes each total with its matching TopConsumer, followed by the three counts, in that order.
     */
    private ResourceConsumption(long totalAllocated, TopConsumer allocatedDiskSpace, long totalPhysical, TopConsumer physicalDiskSpace, long numberFiles, long numberDirectories, long fileError) {
        this.totalAllocated = totalAllocated;
        this.allocatedDiskSpace = allocatedDiskSpace;
        this.totalPhysical = totalPhysical;
        this.physicalDiskSpace = physicalDiskSpace;
        this.fileCount = numberFiles;
        this.directoryCount = numberDirectories;
        this.fileWithErrorCount = fileError;
    }

    /**
     * Conversion method between AccountingResources and ResourceConsumption objects. All resources of the given resources are
     * assumed to be entities of the same consumer type.
     *
     * @param accountingResources
     *            the accounting resources which should be put into the objects specified by ResourceConsumption
     * @return Object with the allocated and physical TopConsumers, which are null if {@code accountingResources} contain no
     *         disk space types.
     */
    public static ResourceConsumption convertToResourceConsumption(Entity.Type consumerType, List<AccountingResource> accountingResources) {
        // All accumulators start at zero. An empty list therefore yields zero totals and counts,
        // and null for both TopConsumers.
        long totalAllocatedSpace = 0;
        long totalPhysicalSpace = 0;
        long numberFiles = 0;
        long numberDirectories = 0;
        long fileWithErrorCount = 0;

        // Set by any of the six disk-space types. A single allocated entry therefore also causes
        // the physical TopConsumer to be built, with no consumers added. For example, only
        // HDD_ALLOCATED_DISK_SPACE 100 gives totalAllocated 100 and totalPhysical 0.
        boolean supportedLabelsFound = false;

        TopConsumer.Builder allocatedBuilder = new TopConsumer.Builder();
        TopConsumer.Builder physicalBuilder = new TopConsumer.Builder();
        for (AccountingResource resource : accountingResources) {

            // The checks are independent ifs, and each resource matches at most one. Duplicate
            // types are not merged: two HDD allocated entries of 10 and 20 add two HDD consumers
            // and a total of 30.
            if (resource.getType() == AccountingResource.Type.HDD_ALLOCATED_DISK_SPACE) {
                allocatedBuilder.addConsumer(new Consumer.Builder().entity(new Entity.Builder().type(consumerType).identifier(HDD_HUMAN_READABLE).build()).usage(resource.getValue()).build());
                totalAllocatedSpace += resource.getValue();
                supportedLabelsFound = true;
            }
            if (resource.getType() == AccountingResource.Type.SSD_ALLOCATED_DISK_SPACE) {
                allocatedBuilder.addConsumer(new Consumer.Builder().entity(new Entity.Builder().type(consumerType).identifier(SSD_HUMAN_READABLE).build()).usage(resource.getValue()).build());
                totalAllocatedSpace += resource.getValue();
                supportedLabelsFound = true;
            }
            if (resource.getType() == AccountingResource.Type.NVME_ALLOCATED_DISK_SPACE) {
                allocatedBuilder.addConsumer(new Consumer.Builder().entity(new Entity.Builder().type(consumerType).identifier(NVME_HUMAN_READABLE).build()).usage(resource.getValue()).build());
                totalAllocatedSpace += resource.getValue();
                supportedLabelsFound = true;
            }

            if (resource.getType() == AccountingResource.Type.HDD_PHYSICAL_DISK_SPACE) {
                physicalBuilder.addConsumer(new Consumer.Builder().entity(new Entity.Builder().type(consumerType).identifier(HDD_HUMAN_READABLE).build()).usage(resource.getValue()).build());
                totalPhysicalSpace += resource.getValue();
                supportedLabelsFound = true;
            }
            if (resource.getType() == AccountingResource.Type.SSD_PHYSICAL_DISK_SPACE) {
                physicalBuilder.addConsumer(new Consumer.Builder().entity(new Entity.Builder().type(consumerType).identifier(SSD_HUMAN_READABLE).build()).usage(resource.getValue()).build());
                totalPhysicalSpace += resource.getValue();
                supportedLabelsFound = true;
            }
            if (resource.getType() == AccountingResource.Type.NVME_PHYSICAL_DISK_SPACE) {
                physicalBuilder.addConsumer(new Consumer.Builder().entity(new Entity.Builder().type(consumerType).identifier(NVME_HUMAN_READABLE).build()).usage(resource.getValue()).build());
                totalPhysicalSpace += resource.getValue();
                supportedLabelsFound = true;
            }
            // The counts below are summed across duplicates but do not set supportedLabelsFound,
            // so a list holding only counts still yields null TopConsumers.
            if (resource.getType() == AccountingResource.Type.FILE_COUNT) {
                numberFiles += resource.getValue();
            }
            if (resource.getType() == AccountingResource.Type.DIRECTORY_COUNT) {
                numberDirectories += resource.getValue();
            }
            if (resource.getType() == AccountingResource.Type.FILE_WITH_ERROR_COUNT) {
                fileWithErrorCount += resource.getValue();
            }
        }

        // Both TopConsumers share the one flag, so they are either both built or both null.
        return new ResourceConsumption(totalAllocatedSpace, supportedLabelsFound ? allocatedBuilder.build() : null, totalPhysicalSpace, supportedLabelsFound ? physicalBuilder.build() : null, numberFiles, numberDirectories, fileWithErrorCount);
    }
}
