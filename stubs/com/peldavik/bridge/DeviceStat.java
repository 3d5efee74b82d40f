package com.peldavik.bridge;

/**
 * Stand-in for the native library's statvfs result (see {@link Bridge#statvfs(String)}): the size
 * and the free space of a file system in bytes, and its inode counts.
 */
public class DeviceStat {

    public final long totalBytes;
    public final long freeBytes;
    public final long capacityBytes;
    public final long usedBytes;
    public final long totalInodes;
    public final long freeInodes;

    public DeviceStat(long totalBytes, long freeBytes, long totalInodes, long freeInodes) {
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        this.capacityBytes = totalBytes;
        this.usedBytes = totalBytes - freeBytes;
        this.totalInodes = totalInodes;
        this.freeInodes = freeInodes;
    }
}
