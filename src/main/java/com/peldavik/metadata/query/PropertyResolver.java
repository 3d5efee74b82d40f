/*
 * Resolves the query properties of one file into typed values (strings, raw bytes, boxed longs,
 * booleans, or a BitSet of device ids) for the metadata query runner. Each entry method switches
 * on the requested QueryProperty and reads the FileView's inode metadata, file metadata or file
 * error. It yields null when the part it needs is absent or the property does not apply to the
 * file, and throws NOT_IMPLEMENTED for a property its switch does not handle. Path properties go
 * through the shared PathResolver, and external-storage properties look up location configuration
 * in the AccessSession. The redundancy properties share helpers that decide whether a file's
 * segments all use one coding method, and the age properties subtract a stored seconds timestamp
 * from the current clock.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.DeviceClass;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import com.peldavik.proto.RPC.ErrorType;

import java.util.BitSet;

import lombok.SneakyThrows;

/**
 * Resolver for attributes of files.
 */
class PropertyResolver {

    /**
     * Second lookup key for extended attributes. When the bare name is not found, this prefix plus
     * the name is tried, so the name "owner" is retried as "s3.x-amz-meta-owner".
     */
    private static final String xAmzMetaPrefix = "s3.x-amz-meta-";
    /**
     * Raw name reported for file id 1, matching the "." that getStringProperty returns for the
     * same file.
     */
    private static final ByteString dotBytes = ByteString.copyFromUtf8(".");
    /**
     * Separator appended to raw parent paths, so DIRECTORY_IN_VOLUME_RAW ends with "/" like its
     * string counterpart.
     */
    private static final ByteString slashBytes = ByteString.copyFromUtf8("/");

    /**
     * Shared by the path and parent-path properties in both their string and raw forms.
     */
    private final PathResolver pathResolver;

    PropertyResolver(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    @SneakyThrows
    String getStringProperty(MRCQUERYRUNNER.QueryProperty property,
            String propertyName,
            FileView view,
            AccessSession volume) {
        // Wraps the whole switch so that a RetryableException raised by session or path lookups is
        // handled by the catch below instead of escaping as is.
        try {
            return switch (property) {
                case VOLUME_UUID -> volume.getVolumeUuid();
                case TENANT_UUID -> volume.getTenantIdString();

                case FILEMETADATA_NAME -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    // The file with id 1 is reported as "." rather than by its stored name.
                    if (view.getFileId() == 1L) {
                        yield ".";
                    }
                    yield view.getInodeMetadata().getFileName().toStringUtf8();
                }

                // Needs no inode metadata. For volume uuid "v1" and file id 42 the result is
                // "v1:42".
                case GLOBAL_FILE_ID -> volume.getVolumeUuid() + ":" + Long.toString(view.getFileId());

                case PATH_IN_VOLUME -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    // The resolved path bytes are decoded as UTF-8. getRawStringProperty returns
                    // the undecoded bytes.
                    yield pathResolver.getPath(volume, view.getInodeMetadata()).toStringUtf8();
                }

                case DIRECTORY_IN_VOLUME -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    // The parent path always gets a trailing separator, so a parent of "a/b"
                    // yields "a/b/".
                    yield pathResolver.getParentPath(volume, view.getInodeMetadata()).toStringUtf8() + "/";
                }

                // Joins the volume uuid and the file's UTF-8 path with "/", for example
                // "v1/a/b.txt".
                case VOLUME_UUID_PATH -> volume.getVolumeUuid() + "/" + pathResolver.getPath(volume, view.getInodeMetadata()).toStringUtf8();

                case FILEMETADATA_TYPE -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    yield view.getInodeMetadata().getFileType().name();
                }

                case FILEMETADATA_MODE_OCTAL -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    // The mode is rendered in base 8 with no leading zero, so mode 493 yields
                    // "755".
                    yield Long.toOctalString(view.getInodeMetadata().getMode());
                }

                case FILEMETADATA_SYMLINK_TARGET -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    // The target is read only when the POSIX attributes carry one, so files that
                    // are not symlinks report null.
                    if (!view.getInodeMetadata().getPosixAttrs().hasSymlinkTarget()) {
                        yield null;
                    }
                    yield view.getInodeMetadata().getSymlinkTarget().toStringUtf8();
                }
                case FILEMETADATA_USER -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    yield view.getInodeMetadata().getOwner().toStringUtf8();
                }

                case FILEMETADATA_GROUP -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    yield view.getInodeMetadata().getGroup().toStringUtf8();
                }

                case FILEMETADATA_NAME_EXTENSION -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    // The dot is escaped because split takes a regex. Trailing empty strings are
                    // dropped, so "a." splits into ["a"].
                    String[] parts = view.getInodeMetadata().getFileName().toStringUtf8().split("\\.");
                    // NOTE: if a file name starts with a . it is not considered an extension.
                    if (parts.length <= 1) {
                        // A name with no dot, such as "README", or one ending in dots gives a
                        // single part and therefore no extension.
                        yield null;
                    } else {
                        // ".bashrc" splits into ["", "bashrc"] and ".config.json" into ["",
                        // "config", "json"], and both yield null. "a.tar.gz" yields only the last
                        // part, "gz".
                        if (parts[0].isEmpty()) {
                            yield null;
                        } else {
                            yield parts[parts.length - 1];
                        }
                    }
                }

                // Returns null when the file has no remote stub. An unknown connection id and a
                // deleted location each yield a distinct sentinel string instead of an id.
                case EXTERNAL_STORAGE_UUID -> {
                    MRCDATAMODEL.RemoteFileStub remoteFileStub = getRemoteFileStub(view);
                    if (remoteFileStub == null) {
                        yield null;
                    }
                    // Resolved through the session by the stub's connection id. A null result
                    // means the session has no location for that id.
                    GLOBALCONFIGURATION.ExternalStorageLocation volumeCfg = volume.getExternalStorageLocation(remoteFileStub.getVolumeConnectionId());
                    if (volumeCfg == null) {
                        yield "error_external_location_uuid_invalid";
                    }
                    if (volumeCfg.getDeleted()) {
                        yield "disconnected";
                    }
                    yield volumeCfg.getId();
                }

                // Applies the same null and sentinel rules as EXTERNAL_STORAGE_UUID, then builds a
                // base URL from whichever location kind is set, checking Azure, then S3, then the
                // registry-based kind.
                case EXTERNAL_STORAGE_URL -> {
                    MRCDATAMODEL.RemoteFileStub remoteFileStub = getRemoteFileStub(view);
                    if (remoteFileStub == null) {
                        yield null;
                    }
                    GLOBALCONFIGURATION.ExternalStorageLocation volumeCfg = volume.getExternalStorageLocation(remoteFileStub.getVolumeConnectionId());
                    if (volumeCfg == null) {
                        yield "error_external_location_uuid_invalid";
                    }
                    if (volumeCfg.getDeleted()) {
                        yield "disconnected";
                    }

                    // Every branch that assigns baseUrl makes it end in "/", so the handle or id
                    // appended below always follows a separator.
                    String baseUrl;
                    if (volumeCfg.hasAzure()) {
                        String containerUrl = volumeCfg.getAzure().getContainerUrl();
                        if (!containerUrl.endsWith("/")) {
                            containerUrl += "/";
                        }
                        baseUrl = containerUrl;
                    } else if (volumeCfg.hasS3()) {
                        String bucketUrl = volumeCfg.getS3().getBucketUrl();
                        if (!bucketUrl.endsWith("/")) {
                            bucketUrl += "/";
                        }
                        baseUrl = bucketUrl;
                    } else if (volumeCfg.hasPeldavik()) {
                        String containerUrl = "peldavik://"
                                + String.join(",", volumeCfg.getPeldavik().getRegistryList())
                                + "/"
                                + volume.getVolumeConnection(remoteFileStub.getVolumeConnectionId())
                                        .getAsyncReplicationSource().getRemoteVolumeUuid();
                        if (!containerUrl.endsWith("/")) {
                            containerUrl += "/";
                        }
                        baseUrl = containerUrl;
                    } else {
                        // A location with none of the three kinds set yields this sentinel instead
                        // of a URL.
                        yield "error_external_location_no_type";
                    }

                    // append the external file handle, or else the external file id
                    if (remoteFileStub.hasExternalFileHandle()) {
                        // The handle takes precedence over the id. If the stub has neither, the
                        // bare base URL ending in "/" is returned.
                        baseUrl += remoteFileStub.getExternalFileHandle();
                    } else if (remoteFileStub.hasExternalFileId()) {
                        baseUrl += remoteFileStub.getExternalFileId();
                    }
                    yield baseUrl;
                }

                case EFFECTIVE_FAILURE_DOMAIN -> view.getFileMetadata().getFailureDomainName();

                // The error code is reported as its enum constant name. The result is null when
                // the view carries no file error.
                case FILE_ERROR_CODE -> {
                    if (view.getFileError() == null) {
                        yield null;
                    }
                    yield view.getFileError().getErrorCode().name();
                }

                case FILE_ERROR_DETAILS -> {
                    if (view.getFileError() == null) {
                        yield null;
                    }
                    yield view.getFileError().getDetails();
                }

                // Tries the exact name first and then the prefixed key, decoding the first value
                // found as UTF-8. The result is null when neither key exists.
                case EXTENDED_ATTRIBUTE -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    var xattrValue = view.getInodeMetadata().getXattr(ByteString.copyFromUtf8(propertyName));
                    if (xattrValue != null) {
                        yield xattrValue.toStringUtf8();
                    }
                    xattrValue = view.getInodeMetadata().getXattr(ByteString.copyFromUtf8(xAmzMetaPrefix +
                            propertyName));
                    if (xattrValue != null) {
                        yield xattrValue.toStringUtf8();
                    }

                    yield null;
                }

                // Applies only to regular files. It scans the allocated-size records, yielding
                // "MIXED" as soon as a device class differs from the first one, "EMPTY_FILE" when
                // there are no records, and otherwise the shared class name. For records SSD, SSD,
                // HDD the result is "MIXED" at the third record.
                case DEVICE_CLASS -> {
                    if (view.getInodeMetadata() == null) {
                        yield null;
                    }
                    if (view.getInodeMetadata().getFileType() != FileType.FILE) {
                        yield null;
                    }
                    MRCDATAMODEL.DeviceClass deviceClass = null;
                    for (var allocateSizeRecord : view.getInodeMetadata()
                            .getSystemAttrs()
                            .getAllocatedSizeRecordList()) {
                        if (deviceClass == null) {
                            deviceClass = allocateSizeRecord.getDeviceClass();
                        } else if (deviceClass != allocateSizeRecord.getDeviceClass()) {
                            yield "MIXED";
                        }
                    }
                    yield (deviceClass == null) ? "EMPTY_FILE" : deviceClass.name();
                }

                // Applies only to regular files. With UNIFORM segment creation, the inode's
                // storage layout stands for the whole file. Otherwise the file layout is checked
                // with hasMixedCoding: "MIXED" when the coding methods differ, and otherwise the
                // inode layout's description.
                case REDUNDANCY_TYPE -> {
                    InodeMetadata md = view.getInodeMetadata();
                    if (md == null) {
                        yield null;
                    }
                    if (md.getFileType() != FileType.FILE) {
                        yield null;
                    }

                    MRCDATAMODEL.StorageLayout segmentStorage = md.getStorageLayout();
                    boolean uniformSegments = isUniformSegments(md);
                    if (uniformSegments) {
                        yield describeRedundancy(segmentStorage);
                    } else {
                        FileMetadata fmd = view.getFileMetadata();
                        MRCDATAMODEL.FileLayout fileLayout = fmd.getFileLayout();
                        if (hasMixedCoding(fileLayout, segmentStorage)) {
                            yield "MIXED";
                        } else {
                            yield describeRedundancy(segmentStorage);
                        }
                    }
                }

                default ->
                    throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                            "Unknown string property " + property);
            };
        } catch (Exception e) { // a RetryableException comes undeclared (sneaky) from the session
            // Non-retryable exceptions are rethrown unchanged. A retryable one fails the assertion
            // when assertions are enabled, and otherwise is reported as INTERNAL_SERVER_ERROR.
            if (!(e instanceof RetryableException)) throw e;
            assert false;
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "Unexpected transaction abort");
        }
    }

    /**
     * Returns null when the view has no file metadata or the metadata has no stub.
     * EXTERNAL_STORAGE_EXISTS and both external-storage string properties treat that null as "no
     * external storage".
     */
    private MRCDATAMODEL.RemoteFileStub getRemoteFileStub(FileView view) throws ErrorResponseException {
        FileMetadata fmd = view.getFileMetadata();
        if (fmd == null || fmd.getRemoteFileStub() == null) {
            return null;
        }
        return fmd.getRemoteFileStub();
    }

    /**
     * Returns false for zero or one segment, since there is nothing to compare. With two or more
     * segments it compares the coding method of the inode's storage layout with that of segment
     * index 1. An inode using REED_SOLOMON with segment 1 using NONE gives true.
     */
    private static boolean hasMixedCoding(MRCDATAMODEL.FileLayout fileLayout,
            MRCDATAMODEL.StorageLayout segmentStorage) {
        int numSegments = fileLayout.getSegmentCount();
        if (numSegments == 0 || numSegments == 1) {
            return false;
        }

        assert numSegments >= 2;
        // compares against the coding method of the second segment
        return segmentStorage.getDistribution().getCodingMethod()
                != fileLayout.getSegment(1)
                .getStorageLayout()
                .getDistribution()
                .getCodingMethod();
    }

    /**
     * True only for UNIFORM. Any other creation type sends callers to the file-layout comparison
     * in hasMixedCoding.
     */
    private static boolean isUniformSegments(InodeMetadata md) {
        return md.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNIFORM;
    }

    /**
     * Maps REED_SOLOMON to "EC". NONE maps to "UNREPLICATED" only for a replication factor of
     * exactly 1, so factors of 3 or 0 give "REPLICATED". Any other coding method gives "UNKNOWN".
     */
    private static String describeRedundancy(MRCDATAMODEL.StorageLayout layout) {
        if (layout.getDistribution()
                .getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
            return "EC";
        } else if (layout.getDistribution()
                .getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.NONE) {
            return layout.getReplicationFactor() == 1 ? "UNREPLICATED" : "REPLICATED";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Byte-exact counterparts of the name, path and directory string properties. They return
     * ByteStrings without UTF-8 decoding, so names whose bytes are not valid UTF-8 keep their
     * exact content.
     */
    @SneakyThrows
    ByteString getRawStringProperty(MRCQUERYRUNNER.QueryProperty property,
            FileView view,
            AccessSession volume) {
        return switch (property) {
            case FILEMETADATA_NAME_RAW -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                if (view.getFileId() == 1L) {
                    yield dotBytes;
                }
                yield view.getInodeMetadata().getFileName();
            }

            case PATH_IN_VOLUME_RAW -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield pathResolver.getPath(volume, view.getInodeMetadata());
            }

            case DIRECTORY_IN_VOLUME_RAW -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                // concat builds a new ByteString of the parent path bytes followed by "/", leaving
                // the resolver's result unchanged.
                yield pathResolver.getParentPath(volume, view.getInodeMetadata()).concat(slashBytes);
            }

            default ->
                throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                        "Unknown bytestring property " + property);
        };
    }

    /**
     * Returns the seconds elapsed since a timestamp that must itself be in seconds. With a current
     * time of 1000 and a timestamp of 400 the result is 600, and a timestamp in the future gives a
     * negative age.
     */
    private static long ageSince(long timestampS) {
        return Clock.currentTimeSeconds() - timestampS;
    }

    /**
     * Returns numeric properties as boxed Longs, using null for "absent or not applicable".
     * propertyName is read only by EXTENDED_ATTRIBUTE.
     */
    @SneakyThrows
    Long getLongProperty(MRCQUERYRUNNER.QueryProperty property,
            String propertyName,
            FileView view) {
        return switch (property) {
            case FILEMETADATA_ID -> view.getFileId();
            case FILEMETADATA_SIZE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getSize();
            }

            case FILEMETADATA_ATIME -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getAtime();
            }

            case FILEMETADATA_ATIME_AGE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield ageSince(view.getInodeMetadata().getPosixAttrs().getAtime());
            }

            case FILEMETADATA_MTIME -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getMtime();
            }

            case FILEMETADATA_MTIME_AGE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield ageSince(view.getInodeMetadata().getPosixAttrs().getMtime());
            }

            case FILEMETADATA_CTIME -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getCtime();
            }

            case FILEMETADATA_CTIME_AGE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield ageSince(view.getInodeMetadata().getPosixAttrs().getCtime());
            }

            case FILEMETADATA_CRTIME -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getCrtime();
            }

            case FILEMETADATA_CRTIME_AGE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield ageSince(view.getInodeMetadata().getPosixAttrs().getCrtime());
            }

            case FILEMETADATA_MODE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                // The mode and link count are widened with a cast so each branch yields a Long.
                yield (long) view.getInodeMetadata().getPosixAttrs().getMode();
            }

            case FILEMETADATA_NLINKS -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield (long) view.getInodeMetadata().getPosixAttrs().getNlinks();
            }

            case FILEMETADATA_ALLOCATED_SIZE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getAllocatedBytes();
            }

            case FILEMETADATA_PHYSICAL_SIZE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getPosixAttrs().getPhysicalBytes();
            }

            case FILEMETADATA_PARENTID -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getParentId();
            }

            case FILEMETADATA_WINDOWS_ATTRIBUTES -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata().getWindowsAttributes();
            }

            // Applies only to regular files. It reports the data stripe count of the inode's
            // storage layout, unless the segments are not uniform and hasMixedCoding finds
            // differing methods, in which case no single count exists and the result is null.
            case DATA_STRIPES -> {
                InodeMetadata md = view.getInodeMetadata();
                if (md == null) {
                    yield null;
                }
                if (md.getFileType() != FileType.FILE) {
                    yield null;
                }

                MRCDATAMODEL.StorageLayout segmentStorage = md.getStorageLayout();
                boolean uniformSegments = isUniformSegments(md);
                if (uniformSegments) {
                    yield (long) segmentStorage.getDistribution().getDataStripeCount();
                } else {
                    FileMetadata fmd = view.getFileMetadata();
                    MRCDATAMODEL.FileLayout fileLayout = fmd.getFileLayout();
                    if (hasMixedCoding(fileLayout, segmentStorage)) {
                        yield null;
                    } else {
                        yield (long) segmentStorage.getDistribution().getDataStripeCount();
                    }
                }
            }

            // Only REED_SOLOMON layouts have code stripes, so any other coding method yields null.
            // As with DATA_STRIPES, non-uniform files with mixed coding also yield null.
            case CODING_STRIPES -> {
                InodeMetadata md = view.getInodeMetadata();
                if (md == null) {
                    yield null;
                }
                if (md.getFileType() != FileType.FILE) {
                    yield null;
                }

                MRCDATAMODEL.StorageLayout segmentStorage = md.getStorageLayout();
                boolean uniformSegments = isUniformSegments(md);
                if (uniformSegments) {
                    if (segmentStorage.getDistribution()
                            .getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
                        yield (long) segmentStorage.getDistribution().getCodeStripeCount();
                    } else {
                        yield null;
                    }
                } else {
                    FileMetadata fmd = view.getFileMetadata();
                    MRCDATAMODEL.FileLayout fileLayout = fmd.getFileLayout();
                    if (hasMixedCoding(fileLayout, segmentStorage)) {
                        yield null;
                    } else {
                        if (segmentStorage.getDistribution().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
                            yield (long) segmentStorage.getDistribution().getCodeStripeCount();
                        } else {
                            yield null;
                        }
                    }
                }
            }

            // Mirrors CODING_STRIPES: REED_SOLOMON layouts yield null and every other method
            // yields the replication factor. Mixed coding across non-uniform segments also yields
            // null.
            case REPLICATION_FACTOR -> {
                InodeMetadata md = view.getInodeMetadata();
                if (md == null) {
                    yield null;
                }
                if (md.getFileType() != FileType.FILE) {
                    yield null;
                }

                MRCDATAMODEL.StorageLayout segmentStorage = md.getStorageLayout();
                boolean uniformSegments = isUniformSegments(md);
                if (uniformSegments) {
                    if (segmentStorage.getDistribution()
                            .getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
                        yield null;
                    } else {
                        yield (long) segmentStorage.getReplicationFactor();
                    }
                } else {
                    FileMetadata fmd = view.getFileMetadata();
                    MRCDATAMODEL.FileLayout fileLayout = fmd.getFileLayout();
                    if (hasMixedCoding(fileLayout, segmentStorage)) {
                        yield null;
                    } else {
                        if (segmentStorage.getDistribution().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
                            yield null;
                        } else {
                            yield (long) segmentStorage.getReplicationFactor();
                        }
                    }
                }
            }

            case FILE_ERROR_TIME -> {
                if (view.getFileError() == null) {
                    yield null;
                }
                // The stored timestamp is in seconds, the same unit ageSince expects for
                // FILE_ERROR_TIME_AGE.
                yield view.getFileError().getTimestampS();
            }

            case FILE_ERROR_TIME_AGE -> {
                if (view.getFileError() == null) {
                    yield null;
                }
                yield ageSince(view.getFileError().getTimestampS());
            }

            // Uses the same two-key lookup as the string case, but parses the value as a decimal
            // long. If the exact name exists with a non-numeric value such as "abc", the result is
            // null and the prefixed key is not tried.
            case EXTENDED_ATTRIBUTE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                var xattrValue = view.getInodeMetadata().getXattr(ByteString.copyFromUtf8(propertyName));
                if (xattrValue != null) {
                    yield parseLongValue(xattrValue);
                }
                xattrValue = view.getInodeMetadata().getXattr(ByteString.copyFromUtf8(xAmzMetaPrefix +
                        propertyName));
                if (xattrValue != null) {
                    yield parseLongValue(xattrValue);
                }
                yield null;
            }

            case MINORITY_REPAIRED_TIME -> {
                // A timestamp of zero or below means the file was never repaired from a minority,
                // so 0 yields null rather than an epoch time.
                long minRepairedTs = view.getFileMetadata().getRepairedFromMinorityTimestampS();
                if (minRepairedTs <= 0) {
                    yield null;
                }
                yield minRepairedTs;
            }

            case MINORITY_REPAIRED_TIME_AGE -> {
                long minRepairedTs = view.getFileMetadata().getRepairedFromMinorityTimestampS();
                if (minRepairedTs <= 0) {
                    yield null;
                }
                yield ageSince(minRepairedTs);
            }

            default ->
                throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                        "Unknown long property " + property);
        };
    }

    /**
     * Collects every device id referenced by any replica set of any segment into a BitSet indexed
     * by the id as an int, so duplicates collapse into one bit. Replica sets {3,5} and {5,9} give
     * bits 3, 5 and 9. The result is null when the view has no file metadata or no layout.
     */
    BitSet getDeviceReferences(MRCQUERYRUNNER.QueryProperty property,
            FileView view) throws ErrorResponseException {
        return switch (property) {
            case DEVICE_REFERENCES -> {
                FileMetadata fmd = view.getFileMetadata();
                if (fmd == null) {
                    yield null;
                }
                MRCDATAMODEL.FileLayout layout = fmd.getFileLayout();
                if (layout == null) {
                    yield null;
                }

                BitSet devices = new BitSet();
                for (MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
                    for (MRCDATAMODEL.ReplicaSet replicaSet : segment.getStripeList()) {
                        for (Long deviceId : replicaSet.getDeviceIdList()) {
                            devices.set(deviceId.intValue());
                        }
                    }
                }
                yield devices;
            }

            default ->
                throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                        "Unknown long list property " + property);
        };
    }

    /**
     * Returns null when the inode metadata is missing, except for EXTERNAL_STORAGE_EXISTS, which
     * returns false when no remote stub is present.
     */
    Boolean getBooleanProperty(MRCQUERYRUNNER.QueryProperty property,
            FileView view,
            AccessSession volume) throws ErrorResponseException {
        return switch (property) {
            case FILEMETADATA_IS_IMMUTABLE -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                yield view.getInodeMetadata()
                        .getSystemAttrs()
                        .getImmutable();
            }

            case EXTERNAL_STORAGE_EXISTS -> getRemoteFileStub(view) != null;

            case IS_ENCRYPTED -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }
                // A file counts as encrypted when its inode carries any encryption context.
                yield view.getInodeMetadata().getEncryptionContext() != null;
            }

            case HAS_ACL -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }

                yield view.getInodeMetadata().getAcl() != null;
            }

            case HAS_XATTR -> {
                if (view.getInodeMetadata() == null) {
                    yield null;
                }

                // True when the file has at least one extended attribute.
                yield !view.getInodeMetadata().getXattrs().isEmpty();
            }

            default ->
                throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                        "Unknown boolean property " + property);
        };
    }

    /**
     * Decodes the value as UTF-8 and parses it as a signed decimal. "42" gives 42 and "-7" gives
     * -7, while "4.2", " 42" and "9223372036854775808" (too large for a long) all give null.
     */
    private static Long parseLongValue(ByteString value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value.toStringUtf8());
        } catch (NumberFormatException e) {
            // value is not a number
            return null;
        }
    }
}
