package com.peldavik.s3.acl;

import com.google.common.base.Strings;
import com.peldavik.constants.IntegerConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an object's S3 metadata into the extended attributes it is stored in (the inverse of
 * what ObjectResolver reads back), and the modes new object files and directories get.
 */
public final class MetadataMaps {

    /**
     * Octal: 0644 gives the owner read and write, group and others read only.
     */
    public static final IntegerConstant FILE_MODE = new IntegerConstant("s3.object.fileMode", 0644);
    /**
     * Octal 0755: owner full access, group and others read and enter.
     */
    public static final IntegerConstant DIRECTORY_MODE =
            new IntegerConstant("s3.object.directoryMode", 0755);
    /** The replication factor of a new bucket's volume (the project's default of 3). */
    public static final IntegerConstant BUCKET_DEFAULTS =
            new IntegerConstant("s3.bucket.replicationFactor", 3);

    private static final String S3_PREFIX = "s3.";

    private MetadataMaps() {
    }

    /** The attributes of an object: its non-empty standard metadata and its user metadata. */
    public static Map<String, String> toMap(S3Object object) {
        Map<String, String> attributes = new HashMap<>();
        put(attributes, MetadataKey.ETAG, object.getEtag());
        put(attributes, MetadataKey.CONTENT_TYPE, object.getContentType());
        put(attributes, MetadataKey.CONTENT_LANGUAGE, object.getContentLanguage());
        put(attributes, MetadataKey.EXPIRES, object.getExpires());
        put(attributes, MetadataKey.CACHE_CONTROL, object.getCacheControl());
        put(attributes, MetadataKey.CONTENT_DISPOSITION, object.getContentDisposition());
        put(attributes, MetadataKey.CONTENT_ENCODING, object.getContentEncoding());
        if (object.getStorageClass() != null) {
            put(attributes, MetadataKey.STORAGE_CLASS, object.getStorageClass().name());
        }
        if (object.getUserMetadata() != null) {
            for (Map.Entry<String, String> entry : object.getUserMetadata().entrySet()) {
                // Keys are lower-cased, so user metadata keys differing only in case collide, one
                // value replacing the other.
                attributes.put(S3_PREFIX + entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        return attributes;
    }

    /**
     * The attributes a metadata-only copy writes: the request's metadata, on top of the source's
     * when merging; the source's ETag stays, as the content does not change.
     */
    public static Map<String, String> buildUserMetadata(S3Object source, S3Object request,
            boolean merge) {
        // When merging, the request's values replace the source's key by key; source keys the
        // request lacks stay.
        Map<String, String> attributes = merge ? toMap(source) : new HashMap<>();
        attributes.putAll(toMap(request));
        // Put last so the request cannot replace the source's ETag; an empty source ETag leaves
        // whatever the request gave.
        put(attributes, MetadataKey.ETAG, source.getEtag());
        return attributes;
    }

    private static void put(Map<String, String> attributes, MetadataKey key, String value) {
        // Null and empty values are skipped, so in a merge they never overwrite the source's
        // value.
        if (!Strings.isNullOrEmpty(value)) {
            attributes.put(key.getKey(), value);
        }
    }
}
