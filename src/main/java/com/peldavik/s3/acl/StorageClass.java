package com.peldavik.s3.acl;

/** S3 storage classes; objects stored without one are STANDARD. */
public enum StorageClass {
    STANDARD,
    REDUCED_REDUNDANCY,
    STANDARD_IA,
    ONEZONE_IA,
    INTELLIGENT_TIERING,
    GLACIER,
    DEEP_ARCHIVE;

    /** A null or empty value is STANDARD; an unknown one throws IllegalArgumentException. */
    public static StorageClass fromString(String value) {
        if (value == null || value.isEmpty()) {
            return STANDARD;
        }
        // Case-sensitive: the value must equal a constant name exactly, so "standard" throws.
        return valueOf(value);
    }
}
