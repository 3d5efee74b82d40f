/*
 * Carries a signed change to each usage counter of one entity and applies it to running totals.
 * applyToMap adds the change into a map of per-entity EntityUsage, creating the entry on first use
 * and removing it once the usage reports itself empty. applyToUsage adds the change directly to a
 * given usage and also accepts a null entity id, which its assertion messages label volume/system.
 * The delta itself is immutable; only the target EntityUsage is mutated. toString renders the
 * nonzero changes for logs.
 */
package com.peldavik.registry.database.usage;

import com.google.protobuf.ByteString;
import com.peldavik.util.UnitFormatter;

import java.util.Map;

class UsageDelta {
    /**
     * Null is accepted by applyToUsage and toString but rejected by the assertion in applyToMap.
     */
    final ByteString entityId;
    /**
     * Volume count is the only int delta; every other counter is a long.
     */
    private final int volumeCountDelta;
    private final long fileCountDelta;
    private final long errorCountDelta;
    private final long directoryCountDelta;
    private final long specialFilesCountDelta;
    private final long deleteAfterRetentionFileCountDelta;
    private final long logicalBytesDelta;
    private final long hddPhysicalBytesDelta;
    private final long hddAllocatedBytesDelta;
    private final long ssdPhysicalBytesDelta;
    private final long ssdAllocatedBytesDelta;
    private final long nvmePhysicalBytesDelta;
    private final long nvmeAllocatedBytesDelta;

    /**
     * Apart from the leading int, all twelve remaining counts are longs in a fixed order, so
     * swapped arguments such as HDD physical and allocated compile without error.
     */
    UsageDelta(ByteString entityId, int volumeCountDelta, long fileCountDelta, long errorCountDelta,
               long directoryCountDelta, long specialFilesCountDelta, long deleteAfterRetentionFileCountDelta, long logicalBytesDelta,
               long hddPhysicalBytesDelta, long hddAllocatedBytesDelta, long ssdPhysicalBytesDelta,
               long ssdAllocatedBytesDelta, long nvmePhysicalBytesDelta,
               long nvmeAllocatedBytesDelta) {
        this.entityId = entityId;
        this.volumeCountDelta = volumeCountDelta;
        this.fileCountDelta = fileCountDelta;
        this.errorCountDelta = errorCountDelta;
        this.directoryCountDelta = directoryCountDelta;
        this.specialFilesCountDelta = specialFilesCountDelta;
        this.deleteAfterRetentionFileCountDelta = deleteAfterRetentionFileCountDelta;
        this.logicalBytesDelta = logicalBytesDelta;
        this.hddPhysicalBytesDelta = hddPhysicalBytesDelta;
        this.hddAllocatedBytesDelta = hddAllocatedBytesDelta;
        this.ssdPhysicalBytesDelta = ssdPhysicalBytesDelta;
        this.ssdAllocatedBytesDelta = ssdAllocatedBytesDelta;
        this.nvmePhysicalBytesDelta = nvmePhysicalBytesDelta;
        this.nvmeAllocatedBytesDelta = nvmeAllocatedBytesDelta;
    }

    /**
     * Returns true when the entity still has usage after the change and false when its entry was
     * removed; the map holds EntityUsage values keyed by ByteString entity ids.
     */
    boolean applyToMap(Map map) {
        assert entityId != null : "Total usage is not cached separately.";

        // EntityUsage.FACTORY builds the usage for an id not yet in the map; the delta is then
        // added to that object in place, so no second put is needed.
        EntityUsage existingUsage = (EntityUsage) map.computeIfAbsent(entityId,
                EntityUsage.FACTORY);
        applyToUsage(existingUsage);

        if (existingUsage.isEmpty()) {
            // Removal uses the usage's own identifier, which drops the entry only if it equals
            // entityId; this keeps the map free of empty usages, for example after a +2 and then a
            // -2 file delta.
            map.remove(existingUsage.identifier);
            return false;
        }
        return true;

    }

    /**
     * Adds each delta in turn and asserts the new total is not negative; with assertions disabled
     * a negative total is stored as is. Example: fileCount 5 plus a delta of -7 gives -2 and trips
     * the file count assertion. Sums use plain int or long addition, so an overflow wraps to a
     * negative value and trips the same check.
     */
    void applyToUsage(EntityUsage existingUsage) {
        existingUsage.volumeCount += volumeCountDelta;
        assert existingUsage.volumeCount >= 0
                : "Invalid volume count usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.fileCount += fileCountDelta;
        assert existingUsage.fileCount >= 0
                : "Invalid file count usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.errorCount += errorCountDelta;
        assert existingUsage.errorCount >= 0
                : "Invalid error count usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.directoryCount += directoryCountDelta;
        assert existingUsage.directoryCount >= 0
                : "Invalid directory count usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.specialFilesCount += specialFilesCountDelta;
        assert existingUsage.specialFilesCount >= 0
                : "Invalid special files count usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.deleteAfterRetentionFileCount += deleteAfterRetentionFileCountDelta;
        assert existingUsage.deleteAfterRetentionFileCount >= 0
                : "Invalid delete after retention files count usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.logicalBytes += logicalBytesDelta;
        assert existingUsage.logicalBytes >= 0
                : "Invalid logical bytes usage data for " + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.hddPhysicalBytes += hddPhysicalBytesDelta;
        assert existingUsage.hddPhysicalBytes >= 0
                : "Invalid HDD physical bytes usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.hddAllocatedBytes += hddAllocatedBytesDelta;
        assert existingUsage.hddAllocatedBytes >= 0
                : "Invalid HDD allocated bytes usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.ssdPhysicalBytes += ssdPhysicalBytesDelta;
        assert existingUsage.ssdPhysicalBytes >= 0
                : "Invalid SSD physical bytes usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.ssdAllocatedBytes += ssdAllocatedBytesDelta;
        assert existingUsage.ssdAllocatedBytes >= 0
                : "Invalid SSD allocated bytes usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.nvmePhysicalBytes += nvmePhysicalBytesDelta;
        assert existingUsage.nvmePhysicalBytes >= 0
                : "Invalid NVMe physical bytes usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());

        existingUsage.nvmeAllocatedBytes += nvmeAllocatedBytesDelta;
        assert existingUsage.nvmeAllocatedBytes >= 0
                : "Invalid NVMe allocated bytes usage data for "
                + (entityId == null ? "volume/system" : entityId.toStringUtf8());
    }

    /**
     * Lists only nonzero deltas, one per line after the entity header, with byte deltas formatted
     * in binary units by UnitFormatter; entity "a" with only fileCountDelta 3 yields "Entity:
     * a\nFile Count Delta: 3\n".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null entity id prints as an empty name rather than volume/system.
        builder.append(
                "Entity: " + (entityId == null ? "" : entityId.toStringUtf8()) + "\n");

        // When all thirteen deltas are zero the output is the header followed by EMPTY.
        if ((volumeCountDelta == 0) && (fileCountDelta == 0) && (errorCountDelta == 0)
                && (directoryCountDelta == 0) && (specialFilesCountDelta == 0) && (deleteAfterRetentionFileCountDelta == 0)
                && (logicalBytesDelta == 0) && (hddPhysicalBytesDelta == 0)
                && (hddAllocatedBytesDelta == 0) && (ssdPhysicalBytesDelta == 0)
                && (ssdAllocatedBytesDelta == 0) && (nvmePhysicalBytesDelta == 0)
                && (nvmeAllocatedBytesDelta == 0)) {
            builder.append("EMPTY\n");
            return builder.toString();
        }

        if (volumeCountDelta != 0) {
            builder.append("Volume Count Delta: " + volumeCountDelta + "\n");
        }
        if (fileCountDelta != 0) {
            builder.append("File Count Delta: " + fileCountDelta + "\n");
        }
        if (errorCountDelta != 0) {
            builder.append("Error Count Delta: " + errorCountDelta + "\n");
        }
        if (directoryCountDelta != 0) {
            builder.append("Directory Count Delta: " + directoryCountDelta + "\n");
        }
        if (specialFilesCountDelta != 0) {
            builder.append("Special Files Count Delta: " + specialFilesCountDelta + "\n");
        }

        if (deleteAfterRetentionFileCountDelta != 0) {
            builder.append("Delete after retention Files Count Delta: " + deleteAfterRetentionFileCountDelta + "\n");
        }
        if (logicalBytesDelta != 0) {
            builder.append(
                    "Logical Size Delta: " + UnitFormatter.formatBinaryBytes(logicalBytesDelta) + "\n");
        }
        // Byte deltas print allocated before physical for each media type, which differs from the
        // field order.
        if (hddAllocatedBytesDelta != 0) {
            builder.append("HDD Allocated Delta: "
                    + UnitFormatter.formatBinaryBytes(hddAllocatedBytesDelta) + "\n");
        }
        if (hddPhysicalBytesDelta != 0) {
            builder.append("HDD Physical Delta: "
                    + UnitFormatter.formatBinaryBytes(hddPhysicalBytesDelta) + "\n");
        }
        if (ssdAllocatedBytesDelta != 0) {
            builder.append("SSD Allocated Delta: "
                    + UnitFormatter.formatBinaryBytes(ssdAllocatedBytesDelta) + "\n");
        }
        if (ssdPhysicalBytesDelta != 0) {
            builder.append("SSD Physical Delta: "
                    + UnitFormatter.formatBinaryBytes(ssdPhysicalBytesDelta) + "\n");
        }
        if (nvmeAllocatedBytesDelta != 0) {
            builder.append("NVME Allocated Delta: "
                    + UnitFormatter.formatBinaryBytes(nvmeAllocatedBytesDelta) + "\n");
        }
        if (nvmePhysicalBytesDelta != 0) {
            builder.append("NVME Physical Delta: "
                    + UnitFormatter.formatBinaryBytes(nvmePhysicalBytesDelta) + "\n");
        }

        return builder.toString();
    }
}
