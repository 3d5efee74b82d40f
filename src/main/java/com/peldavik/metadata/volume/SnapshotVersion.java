package com.peldavik.metadata.volume;

/**
 * One version of a file as its "versions" system attribute lists it: the handle (the file id of the
 * version) and the snapshot it was created in (name and time, none for the current version).
 * VolumeBackend.listFileVersions hands the size and modification time of the version as the two
 * version numbers.
 */
public class SnapshotVersion {
    public final String snapshotPath;
    public final String snapshotName;
    public final long snapshotTimestampS;
    public final long startVersion;
    public final long endVersion;

    SnapshotVersion(String snapshotPath, String snapshotName, long snapshotTimestampMillis, long size, long mtime) {
        this.snapshotPath = snapshotPath;
        this.snapshotName = snapshotName;
        // Integer division truncates, e.g. 1999 ms becomes 1 s.
        this.snapshotTimestampS = snapshotTimestampMillis / 1000;
        this.startVersion = size;
        this.endVersion = mtime;
    }
}
