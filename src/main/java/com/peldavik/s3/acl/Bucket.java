/*
 * Describes a bucket by its S3Path, with owner and creation time filled in only on copies made by
 * withOwner. hasMetadata tells the two kinds apart: the owner is non-null only after withOwner.
 * Equality compares bucket names only. validateName turns a rejected name into an S3Exception.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import lombok.SneakyThrows;

/**
 * Represents a bucket.
 *
 */
public class Bucket {
    private final S3Path info;
    private final String owner;
    private final long creationTimeMs;

    /**
     * Builds a bucket with no metadata: the owner stays null, so hasMetadata is false, and the
     * creation time is -1.
     */
    Bucket(final S3Path info) {
        this.info = info;
        this.owner = null;
        this.creationTimeMs = -1L;
    }

    private Bucket(final Bucket orig, final String owner, final long creationTimeMs) {
        this.info = orig.info;
        this.owner = owner;
        this.creationTimeMs = creationTimeMs;
    }

    /**
     * Leaves this instance unchanged and returns a new one sharing the same S3Path. A null owner
     * is refused because the copy would then still report no metadata.
     */
    public Bucket withOwner(final String owner, final long creationTimeMs) {
        Preconditions.checkArgument(owner != null, "Invalid owner given.");
        return new Bucket(this, owner, creationTimeMs);
    }

    public S3Path getInfo() {
        return info;
    }

    public String getName() {
        return info.bucketName;
    }

    public boolean hasMetadata() {
        return owner != null;
    }

    public String getOwner() {
        // The assert runs only when assertions are enabled; otherwise a bucket without metadata
        // returns null here.
        assert hasMetadata();
        return owner;
    }

    public long getCreationTimestampMs() {
        assert hasMetadata();
        return this.creationTimeMs;
    }

    @Override
    public String toString() {
        return info.bucketName;
    }


    @Override
    public boolean equals(final Object o) {
        if (o instanceof Bucket) {
            return info.bucketName.equals(((Bucket) o).info.bucketName);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }


    /**
     * Validates the bucket name.
     */
    @SneakyThrows
    static void validateName(String name) {
        // An IllegalArgumentException from the manager is logged at info level and rethrown as
        // InvalidBucketName with the original as cause; @SneakyThrows lets it escape without a
        // throws clause.
        try {
            S3BucketManager.validateBucketName(name);
        } catch (IllegalArgumentException e) {
            Logging.logMessage(Logging.LEVEL_INFO, S3Object.class, "Invalid Bucket name: %s Error: %s", name, e.getMessage());
            throw new S3Exception(S3ErrorCode.InvalidBucketName, e);
        }
    }
}
