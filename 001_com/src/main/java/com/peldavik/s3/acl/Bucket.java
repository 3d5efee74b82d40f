package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import lombok.SneakyThrows;

/**
 * Represents a bucket.
 *
 */
public class Bucket {
    /**
     * A bucket with owner null has no metadata, and hasMetadata and the getters rely on that.
     */
    private final S3Path info;
    private final String owner;
    private final long creationTimeMs;

    /**
     * Creates a bucket known by name only. Owner null and creation time -1 mark it as having no
     * metadata.
     */
    Bucket(final S3Path info) {
        this.info = info;
        this.owner = null;
        this.creationTimeMs = -1L;
    }

    /**
     * Copies the path of orig and attaches metadata. The path is shared, not copied.
     */
    private Bucket(final Bucket orig, final String owner, final long creationTimeMs) {
        this.info = orig.info;
        this.owner = owner;
        this.creationTimeMs = creationTimeMs;
    }

    /**
     * Returns a new instance and leaves this one untouched. Owner must be non-null, since null
     * would mean no metadata.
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

    /**
     * Asserts only run with -ea. Without it, this returns null for a bucket without metadata.
     */
    public String getOwner() {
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


    /**
     * Equality looks at the bucket name only, so two instances with different metadata for the
     * same name are equal.
     */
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
        try {
            validateBucketName(name);
        } catch (IllegalArgumentException e) {
            Logging.logMessage(6, Bucket.class, "Invalid Bucket name: %s Error: %s", name, e.getMessage());
            throw new S3Exception(S3ErrorCode.InvalidBucketName, e);
        }
    }

    public static void validateBucketName(String bucketName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName), "Bucket names may not be empty.");

        // Length is counted in UTF-16 chars. Allowed names are limited to ASCII by the label
        // pattern below, so this equals the byte length: 3 to 63.
        Preconditions.checkArgument(bucketName.length() > 2 && bucketName.length() < 64,
                "Bucket names must be at least 3 and no more than 63 characters long.");
        Preconditions.checkArgument(!bucketName.startsWith("."),
                "Bucket name cannot start with a period (.).");
        Preconditions.checkArgument(!bucketName.endsWith("."),
                "Bucket name cannot end with a period (.).");
        // This check also rules out empty labels, which the split below would otherwise yield.
        Preconditions.checkArgument(!bucketName.contains(".."),
                "There can be only one period between labels.");

        Preconditions.checkArgument(!InetAddresses.isInetAddress(bucketName),
                "Bucket names must not be formatted as an IP address (e.g., 192.168.5.4).");

        // Splitting on a literal dot gives the labels. "my-bucket.data" yields "my-bucket" and
        // "data", and each must be lowercase letters, digits or hyphens without a leading or
        // trailing hyphen.
        for (String part : bucketName.split("\\.")) {
            Preconditions.checkArgument(part.matches("[a-z\\d-]+"),
                    "Bucket names can contain lowercase letters, numbers, and hyphens only.");
            Preconditions.checkArgument(!part.startsWith("-") && !part.endsWith("-"),
                    "Each label must start and end with a lowercase letter or a number.");
        }
    }
}
