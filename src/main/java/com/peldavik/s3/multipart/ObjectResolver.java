/*
 * Maps file-system entries reached through ClientContext onto S3Object values for one bucket. The
 * public lookups stat a name, fall back to the object's stored path when the name resolves to a
 * directory, and turn file-system exceptions into S3 error codes. toObject and mergeMetadata then
 * build the S3 path with newLocation and copy the entry's extended attributes into the object
 * through fillMetadata, including user metadata, encryption settings, retention, ETag and ACL.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Strings;
import com.google.common.primitives.Longs;
import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl2.AclPolicy;
import com.peldavik.s3.acl2.Encryption;
import com.peldavik.s3.acl2.ObjectRetention;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.MetadataKey;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.util.Codec;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.Map;

/**
 * Locate an object inside a hierarchy of files
 */
class ObjectResolver {

    private static final String PATH_SEPARATOR = "/";
    /**
     * Appended to a timestamp-derived ETag when the entry stores neither an ETag nor an MD5.
     */
    private static final String NO_VERSION_SUFFIX = "-1";

    private final ClientContext client;
    private final String bucketName;
    /**
     * Passed into every S3Path built by newLocation.
     */
    private final boolean directoryMode;

    ObjectResolver(final ClientContext client, final String bucketName,
            final boolean directoryMode) {
        this.client = client;
        this.bucketName = bucketName;
        this.directoryMode = directoryMode;
    }

    /**
     * SneakyThrows lets the S3Exceptions below escape without a throws clause. The name is stat'ed
     * first; a directory means the object data sits beneath it, so statFile resolves the real
     * entry, while a plain file whose name ends with a slash is reported as NoSuchKey.
     */
    @SneakyThrows
    public S3Object getObject(final String objectName, final boolean includeDeleted) {
        try {
            FileInfo entry = client.stat(objectName, true, includeDeleted);
            if (entry.isDirectory()) {
                entry = statFile(objectName, includeDeleted);
            } else {
                if (objectName.endsWith(PATH_SEPARATOR)) {
                    throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.NoSuchKey);
                }
            }
            return toObject(objectName, entry);
        } catch (final AccessDeniedException e) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.AccessDenied, e);
        } catch (final NoSuchFileException nfe) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.NoSuchKey, nfe);
        } catch (final PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Resolves a specific, possibly versioned, object: for a directory entry statVersion looks up
     * the stored object path with the version suffix, and for a plain file with a version id the
     * versioned file name is stat'ed instead. The result keeps the requested name and version
     * through mergeMetadata.
     */
    public S3Object getObjectFromNode(final S3Object requestedObject,
            final boolean includeDeleted) throws S3Exception {
        try {
            final String objectName = requestedObject.getName();
            FileInfo entry = client.stat(objectName, true, includeDeleted);
            if (entry.isDirectory()) {
                entry = statVersion(objectName, includeDeleted, requestedObject.getRawVersionId());
            } else {
                if (objectName.endsWith(PATH_SEPARATOR)) {
                    throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.NoSuchKey);
                }
                if (requestedObject.getRawVersionId() != null) {
                    entry = client.stat(joinVersionSuffix(objectName,
                                    requestedObject.getVersionId()),
                            true, includeDeleted);
                }
            }
            return mergeMetadata(requestedObject, entry);
        } catch (final AccessDeniedException e) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.AccessDenied, e);
        } catch (final NoSuchFileException nfe) {
            // A missing file means a missing version when one was requested, otherwise a missing
            // key.
            if (requestedObject.hasVersionId()) {
                throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.NoSuchVersion, nfe);
            }
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.NoSuchKey, nfe);
        } catch (final PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Converts an entry read from a snapshot listing. Non-directories convert directly; for a
     * directory the derived object name is tried without its trailing separator (only when deleted
     * entries are not wanted) and then with one, and null is returned when neither stat succeeds.
     */
    public S3Object getObjectFromFile(FileInfo snapshotEntry, boolean includeDeleted) {
        String absPath;
        try {
            if (!snapshotEntry.isDirectory()) {
                return toObject(null, snapshotEntry);
            }
            S3Path location = newLocation(null, snapshotEntry);
            absPath = location.getObjectName();
        } catch (S3Exception e) {
            Logging.logError(Logging.LEVEL_WARN, this,
                    "Failed to transform Peldavik file into a valid S3 representation.", e);
            // A conversion failure here is logged and rethrown unchecked, unlike the stat failures
            // below, which yield null.
            throw new RuntimeException(e);
        }
        // Any failure on the plain name falls through to the directory form below, e.g. a/b/ is
        // first tried as a/b and then as a/b/.
        if (!includeDeleted) {
            absPath = absPath.endsWith(File.separator)
                    ? absPath.substring(0, absPath.length() - 1)
                    : absPath;
            try {
                return toObject(absPath, statFile(absPath, false));
            } catch (final Throwable e) {
                // fall-through
            }
        }
        if (!absPath.endsWith(File.separator)) {
            absPath += File.separator;
        }
        try {
            return toObject(absPath, statFile(absPath, false));
        } catch (final Throwable e) {
            return null;
        }
    }

    /**
     * Stats the bucket root, passed as a null path; a missing root is reported as NoSuchBucket.
     */
    public S3Object getBucket(final boolean allVersions)
            throws S3Exception {
        try {
            final FileInfo entry = client.stat(null, true, allVersions);

            return toObject(null, entry);
        } catch (final AccessDeniedException e) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.AccessDenied, e);
        } catch (final NoSuchFileException nfe) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.NoSuchBucket, nfe);
        } catch (final PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw new com.peldavik.s3.acl2.S3Exception(com.peldavik.s3.acl2.S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Returns null for a null entry; an entry without metadata yields the object built from its
     * path alone, skipping fillMetadata.
     */
    public S3Object toObject(String objectName, final FileInfo entry) {
        if (entry == null) {
            return null;
        }
        S3Path location = newLocation(objectName, entry);

        S3Object object = location.toObjectPath();
        if (!entry.hasMetadata()) {
            return object;
        }
        return fillMetadata(objectName, object, entry);
    }

    /**
     * The assertion and the null return both guard entries without metadata; the object is built
     * for the requested name and raw version id, and its own name is then handed to fillMetadata.
     */
    private S3Object mergeMetadata(final S3Object requestedObject, final FileInfo entry) {
        assert entry.hasMetadata() : entry;
        if (!entry.hasMetadata()) {
            return null;
        }
        S3Path location = newLocation(requestedObject.getName(), entry);
        String versionId = requestedObject.getRawVersionId();
        S3Object object = location.objectPathFor(versionId);

        return fillMetadata(object.getName(), object, entry);
    }

    private S3Object fillMetadata(String objectName, S3Object object, FileInfo entry) {
        Map<String, String> userMetadata = new HashMap<>();
        Map<String, String> encryptionMetadata = new HashMap<>();
        ObjectRetention retention = null;

        for (String key : entry.getAttributeNames()) {
            // User metadata keys lose the s3. prefix and are lowercased, e.g. s3.x-amz-meta-Color
            // becomes x-amz-meta-color; encryption keys lose s3.enc., e.g. s3.enc.algo becomes
            // algo.
            if (key.startsWith("s3.x-amz-meta-"))
            {
                userMetadata.put(key.substring("s3.".length()).toLowerCase(),
                        entry.getAttribute(key));
            }
            else if (key.startsWith("s3.enc."))
            {
                encryptionMetadata.put(key.substring("s3.enc.".length()),
                        entry.getAttribute(key));
            }
            else if (key.equals(MetadataKey.PELDAVIK_RETENTION_LOCK_SYSATTR.getKey())) {
                // Only the retention attribute is parsed from JSON; any other attribute name is
                // ignored by this loop.
                retention = ObjectRetention.fromJson(entry.getAttribute(key));
            }
        }

        // ETag precedence: the stored ETag, else the stored base64 MD5 re-encoded as lowercase
        // hex, else, for non-empty content, a value built from timestamps; an empty entry with
        // neither stays without one.
        String etag = entry.getAttribute(MetadataKey.ETAG.getKey());
        if (Strings.isNullOrEmpty(etag)) {
            if (!Strings.isNullOrEmpty(entry.getAttribute(MetadataKey.MD5_BASE64.getKey()))) {
                etag = Codec.toHex(Codec.decode(entry.getAttribute(MetadataKey.MD5_BASE64.getKey()))).toLowerCase();
            }
        }
        if (Strings.isNullOrEmpty(etag) && entry.getSizeInBytes() > 0) {
            // Concatenates the hex of the big-endian eight-byte ctime and mtime, then appends
            // NO_VERSION_SUFFIX, so the ETag changes whenever either timestamp does.
            String updateTimestamp = Codec.toHex(Longs.toByteArray(entry.getCtimeS()))
                    + Codec.toHex(Longs.toByteArray(entry.getMtimeS()));
            etag = updateTimestamp + NO_VERSION_SUFFIX;
        }

        String userId = client.getUserId();

        // Directories are given size zero, mtime seconds become milliseconds, and the
        // delete-marker flag is true only for the exact attribute text true.
        return object.copyWith(objectName,
                etag,
                userId,
                entry.getAttribute(MetadataKey.CONTENT_TYPE.getKey()),
                entry.getAttribute(MetadataKey.CONTENT_ENCODING.getKey()),
                entry.getAttribute(MetadataKey.CONTENT_LANGUAGE.getKey()),
                entry.getAttribute(MetadataKey.CACHE_CONTROL.getKey()),
                entry.getAttribute(MetadataKey.CONTENT_DISPOSITION.getKey()),
                entry.getAttribute(MetadataKey.EXPIRES.getKey()),
                entry.isDirectory() ? 0 : entry.getSizeInBytes(),
                StorageClass.fromString(entry.getAttribute(MetadataKey.STORAGE_CLASS.getKey())),
                entry.getMtimeS() * 1000L,
                userMetadata,
                buildAcl(userId, entry),
                new Encryption(encryptionMetadata),
                retention,
                "true".equals(entry.getAttribute(MetadataKey.OBJECT_DELETE_MARKER.getKey())));
    }

    /**
     * Directory base names get a trailing separator so they read as directory objects, and a
     * non-empty objectName overrides the derived name, e.g. a directory named docs gives docs/
     * unless a name is passed in.
     */
    private S3Path newLocation(String objectName, final FileInfo entry) {
        String entryName = entry.getBaseName();
        if (entry.isDirectory()) {
            entryName += File.separator;
        }
        return new S3Path(bucketName, Strings.isNullOrEmpty(objectName) ? entryName : objectName,
                null,
                directoryMode,
                entryName);
    }

    private FileInfo statFile(final String filename, boolean allSnapshots) throws IOException {
        return statVersion(filename, allSnapshots, null);
    }

    /**
     * Splits the name and stats the path ObjectUploader keeps for it, with any version id
     * appended. For a plain object missing at that path the data path is tried next, while a
     * directory object (trailing separator) has no fallback and rethrows.
     */
    private FileInfo statVersion(final String filename, final boolean allSnapshots,
            String versionId) throws IOException {
        String[] fileParts = ClientContext.splitPath(filename);
        boolean isDirObject = filename.endsWith(File.separator);
        try {
            return client.stat(joinVersionSuffix(
                            ObjectUploader.getObjectPath(fileParts, isDirObject), versionId),
                    true,
                    allSnapshots);
        } catch (NoSuchFileException e) {
            if (isDirObject) {
                throw e;
            }
        }
        return client.stat(joinVersionSuffix(
                        ObjectUploader.getObjectDataPath(fileParts), versionId),
                true,
                allSnapshots);
    }

    /**
     * A null version leaves the path as is; otherwise the id is appended with no separator, e.g.
     * path a/b and id 7 give a/b7.
     */
    private static String joinVersionSuffix(String objectPath, String versionId) {
        if (versionId == null) {
            return objectPath;
        }
        assert !objectPath.endsWith(PATH_SEPARATOR) : "Only objects are expected not directories";
        return objectPath + versionId;
    }

    /**
     * An empty ACL on the file means permissions come from its mode, owner and group; otherwise
     * the explicit ACL entries are used together with the file's group.
     */
    static AclPolicy buildAcl(String userId, FileInfo file) {
        AclPolicy acl;
        if (AclUtils.isEmptyAcl(file.getAcl())) {
            acl = new AclPolicy(file.getAccessMode(),
                    file.getOwner(),
                    file.getGroup(),
                    userId);
        } else {
            acl = new AclPolicy(file.getAcl(),
                    userId,
                    file.getGroup());
        }
        return acl;
    }
}
