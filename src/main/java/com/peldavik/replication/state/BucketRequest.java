package com.peldavik.replication.state;

import com.peldavik.proto.DBDATAMODEL;

/**
 * What to do for one file of a remote checkpoint: fetch it from the remote replica, or link it to
 * a file with the same content that is (or will be) present locally.
 */
class BucketRequest {
    private final DBDATAMODEL.CheckpointFileDescriptor bucket;
    /** Null for a fetch. */
    private final FileReference location;

    /**
     * Private, so requests are made only through fetch or link. A null location marks a fetch, so
     * link must get a non-null content.
     */
    private BucketRequest(DBDATAMODEL.CheckpointFileDescriptor bucket, FileReference location) {
        this.bucket = bucket;
        this.location = location;
    }

    static BucketRequest fetch(DBDATAMODEL.CheckpointFileDescriptor file) {
        return new BucketRequest(file, null);
    }

    static BucketRequest link(DBDATAMODEL.CheckpointFileDescriptor file, FileReference content) {
        return new BucketRequest(file, content);
    }

    /** The remote file. */
    DBDATAMODEL.CheckpointFileDescriptor getBucket() {
        return bucket;
    }

    /** The local file with the same content, or null if the file is fetched. */
    FileReference getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // For example "fetch a.dat", or "link to <lsn>/b.dat: a.dat" for a link.
        return (location == null ? "fetch " : "link to " + location + ": ") + bucket.getHandle();
    }
}
