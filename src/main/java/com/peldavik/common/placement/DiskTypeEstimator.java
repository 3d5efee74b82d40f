package com.peldavik.common.placement;

import com.peldavik.constants.BytesConstant;
import com.peldavik.proto.DIRDATAMODEL;

/**
 * The free space a disk keeps by hardware type: placement puts no new data on a disk whose free
 * space is below the limit of its type, so that much of each disk's capacity is not usable.
 */
public class DiskTypeEstimator {

    /**
     * All four limits default to 20 GB (20,000,000,000 bytes, decimal) and are read again on every
     * call.
     */
    public static final BytesConstant hddLimit = new BytesConstant(
            "placement.hddFreeSpaceLimit", 20_000_000_000L);
    public static final BytesConstant ssdLimit = new BytesConstant(
            "placement.ssdFreeSpaceLimit", 20_000_000_000L);
    public static final BytesConstant nvmeLimit = new BytesConstant(
            "placement.nvmeFreeSpaceLimit", 20_000_000_000L);
    /** Free space every disk keeps, whatever its type. */
    public static final BytesConstant MIN_FREE_SPACE = new BytesConstant(
            "placement.minFreeSpace", 20_000_000_000L);

    private DiskTypeEstimator() {
    }

    /** The capacity placement can fill on a disk of the given type; 0 for a disk below the limits. */
    public static long getUsableCapacity(DIRDATAMODEL.StorageDevice.HardwareType type, long capacity) {
        long limit;
        // Any type other than the two SSD kinds, including unknown ones, takes the HDD limit. A
        // null type throws, as switch does on a null enum.
        switch (type) {
            case SOLID_STATE_DISK_NVME:
                limit = nvmeLimit.get();
                break;
            case SOLID_STATE_DISK:
                limit = ssdLimit.get();
                break;
            default:
                limit = hddLimit.get();
        }
        // MIN_FREE_SPACE is a floor under the type limit. For example, 100 GB with a 20 GB limit
        // gives 80 GB, and 15 GB gives 0.
        return Math.max(0L, capacity - Math.max(limit, MIN_FREE_SPACE.get()));
    }
}
