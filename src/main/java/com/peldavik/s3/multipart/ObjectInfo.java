/*
 * Holds one immutable listing entry: either a named object version with its handle, size, latest
 * flag, modification time and type, or a common-prefix placeholder. Null strings are stored as
 * empty, and which kind an entry is follows only from whether commonPrefix is non-empty.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Strings;

import java.time.Instant;

public class ObjectInfo {

    private final String objectName;
    private final String handle;
    private final String commonPrefix;
    private final ObjectType type;
    private final boolean latest;
    private final long size;
    private final long lastModifiedMillis;

    /**
     * Prefix entries carry no name, handle, size or time, and isLatest is false for them.
     */
    public static ObjectInfo empty(String commonPrefix, ObjectType type) {
        return new ObjectInfo(null, null, commonPrefix, false, 0l, 0l, null);
    }

    public static ObjectInfo create(String objectName, String handle,
            boolean latest, long size, long lastModifiedMillis, ObjectType type) {
        return new ObjectInfo(objectName, handle, null, latest, size, lastModifiedMillis, type);
    }

    private ObjectInfo(String objectName, String handle, String commonPrefix, boolean latest,
            long size, long lastModifiedMillis, ObjectType type) {
        // Null strings are stored as empty, so the getters for these three names never return
        // null.
        this.objectName = emptyIfNull(objectName);
        this.handle = emptyIfNull(handle);
        this.commonPrefix = emptyIfNull(commonPrefix);
        this.latest = latest;
        this.size = size;
        this.lastModifiedMillis = lastModifiedMillis;
        this.type = type;
    }

    private String emptyIfNull(final String str) {
        return (str != null) ? str : "";
    }

    public String getObjectName() {
        return objectName;
    }

    public String getHandle() {
        return handle;
    }

    public boolean isLatest() {
        return latest;
    }

    public long getObjectSize() {
        return size;
    }

    public String getCommonPrefix() {
        return commonPrefix;
    }

    public ObjectType getType() {
        // Type only has meaning for object entries; with assertions enabled, asking a prefix entry
        // for its type fails here.
        assert !hasCommonPrefix();
        return type;
    }

    public boolean hasCommonPrefix() {
        return !Strings.isNullOrEmpty(commonPrefix);
    }

    public boolean isObject() {
        return !hasCommonPrefix();
    }

    public String getLastModified() {
        // Converts the stored milliseconds to ISO-8601 text, e.g. 0 gives 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(lastModifiedMillis).toString();
    }
}
