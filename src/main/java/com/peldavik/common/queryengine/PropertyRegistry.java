/*
 * Maps each query property to the PropertyReader its values are read with, through one switch.
 */
package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;

/** The type of each query property. */
public final class PropertyRegistry {

    private PropertyRegistry() {
    }

    /**
     * Only the listed properties get a reader other than STRING, so a property added later is read
     * as text until it is listed here.
     */
    public static PropertyReader readerFor(QueryProperty property) {
        switch (property) {
            // The raw directory, name and path properties get RAW_STRING, while their plain
            // counterparts fall to the default.
            case DIRECTORY_IN_VOLUME_RAW:
            case FILEMETADATA_NAME_RAW:
            case PATH_IN_VOLUME_RAW:
                return PropertyReader.RAW_STRING;
            // Sizes, times and their ages, counts, ids, stripe counts and mode bits are all read
            // as numbers.
            case CODING_STRIPES:
            case DATA_STRIPES:
            case FILEMETADATA_ALLOCATED_SIZE:
            case FILEMETADATA_ATIME:
            case FILEMETADATA_ATIME_AGE:
            case FILEMETADATA_CRTIME:
            case FILEMETADATA_CRTIME_AGE:
            case FILEMETADATA_CTIME:
            case FILEMETADATA_CTIME_AGE:
            case FILEMETADATA_ID:
            case FILEMETADATA_MODE:
            case FILEMETADATA_MTIME:
            case FILEMETADATA_MTIME_AGE:
            case FILEMETADATA_NLINKS:
            case FILEMETADATA_PARENTID:
            case FILEMETADATA_PHYSICAL_SIZE:
            case FILEMETADATA_SIZE:
            case FILEMETADATA_WINDOWS_ATTRIBUTES:
            case FILE_ERROR_TIME:
            case FILE_ERROR_TIME_AGE:
            case MINORITY_REPAIRED_TIME:
            case MINORITY_REPAIRED_TIME_AGE:
            case REPLICATION_FACTOR:
                return PropertyReader.LONG;
            // Flags, read as true or false.
            case EXTERNAL_STORAGE_EXISTS:
            case FILEMETADATA_IS_IMMUTABLE:
            case HAS_ACL:
            case HAS_XATTR:
            case IS_ENCRYPTED:
                return PropertyReader.BOOLEAN;
            // Device references alone map to DEVICE_REFERENCES.
            case DEVICE_REFERENCES:
                return PropertyReader.DEVICE_REFERENCES;
            default:
                // Names, paths, ids as text, and extended attributes (text, or read as a number
                // where a number is asked for).
                return PropertyReader.STRING;
        }
    }
}
