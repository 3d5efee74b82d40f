package com.peldavik.common.placement.failuredomain;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.placement.DiskCandidateFilter;
import com.peldavik.common.placement.DiskTypeEstimator;

/**
 * Filter for disks based on their capacity and hardware type.
 */
class CapacityDiskFilter implements DiskCandidateFilter {

    /**
     * Free-space thresholds per hardware type; NVMe disks use nvmeThreshold, plain SSDs
     * ssdThreshold, all other types defaultThreshold.
     */
    private final long defaultThreshold;
    private final long ssdThreshold;
    private final long nvmeThreshold;
    private final long requiredFlags;

    /**
     * @param defaultThreshold the threshold when a disk is excluded
     */
    CapacityDiskFilter(long defaultThreshold, long ssdThreshold, long nvmeThreshold) {
        this.defaultThreshold = defaultThreshold;
        this.ssdThreshold = ssdThreshold;
        this.nvmeThreshold = nvmeThreshold;

        // Although named as flags, this value is passed to hasFreeSpace as a free-space amount
        // that every disk must have regardless of its type.
        this.requiredFlags = DiskTypeEstimator.MIN_FREE_SPACE.get();
    }

    /**
     * Offline disks and disks of unknown capacity are rejected before any space check runs.
     */
    public boolean accepts(DeviceInfo disk) {
        if (!disk.isAvailableAndOnline())
            return false;
        if (!disk.hasSizeInfo())
            return false;

        // A disk is excluded once it lacks free space for the threshold of its
        // hardware type, unless the disk is not larger than that threshold.
        switch (disk.getHardwareType()) {
          case SOLID_STATE_DISK_NVME:
              // A disk whose total size is at most the threshold could never hold that much free
              // space, so it is not excluded for this reason.
              if (!disk.hasFreeSpace(nvmeThreshold) && disk.getTotalBytes() > nvmeThreshold)
                  return false;
              break;
          case SOLID_STATE_DISK:
              if (!disk.hasFreeSpace(ssdThreshold) && disk.getTotalBytes() > ssdThreshold)
                  return false;
              break;
          default:
              if (!disk.hasFreeSpace(defaultThreshold) && disk.getTotalBytes() > defaultThreshold)
                  return false;
        }

        // Checked after the type threshold, so a small disk spared by the size exception must
        // still meet this general minimum.
        if (!disk.hasFreeSpace(requiredFlags))
            return false;

        return true;
    }

    @Override
    public boolean test(DeviceInfo t) {
        return accepts(t);
    }
}
