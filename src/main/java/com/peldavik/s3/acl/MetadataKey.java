package com.peldavik.s3.acl;

/**
 * The extended attributes an object's S3 metadata is stored in. S3 attributes are "s3." followed
 * by the lower-cased HTTP header they come from, as user metadata ("s3.x-amz-meta-...") is; the
 * retention attributes are the file system's own system attributes ("peldavik." + name).
 */
public enum MetadataKey {
    /**
     * Keys must match what ObjectResolver reads back; changing one hides that metadata of objects
     * already stored.
     */
    ETAG("s3.etag"),
    /** The base64 MD5 of the content, as the Content-MD5 header carries it. */
    MD5_BASE64("s3.content-md5"),
    CONTENT_TYPE("s3.content-type"),
    CONTENT_LANGUAGE("s3.content-language"),
    EXPIRES("s3.expires"),
    CACHE_CONTROL("s3.cache-control"),
    CONTENT_DISPOSITION("s3.content-disposition"),
    CONTENT_ENCODING("s3.content-encoding"),
    STORAGE_CLASS("s3.x-amz-storage-class"),
    OBJECT_DELETE_MARKER("s3.x-amz-delete-marker"),
    /**
     * No "s3." prefix: these are the file system's own system attributes, so the names must stay
     * as they are.
     */
    PELDAVIK_RETENTION_LOCK_SYSATTR("peldavik.retention_lock"),
    PELDAVIK_RETENTION_TIMESTAMP_SYSATTR("peldavik.retention_timestamp");

    private final String key;

    MetadataKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
