package com.peldavik.s3.multipart;

import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EACCES;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EDQUOT;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EEXIST;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EISDIR;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOENT;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.client.ChunkedWriter;
import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.MetadataKey;
import com.peldavik.s3.acl.MetadataMaps;
import com.peldavik.s3.acl.ResourceType;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl2.AclPolicy;
import com.peldavik.s3.acl2.Permission;
import com.peldavik.s3.acl2.RangeHeader;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.SignatureMismatchException;
import com.peldavik.s3.request.RequestContext;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Writes object data into a temporary file inside the bucket's upload
 * directory and commits it under the object's key afterwards.
 */
public class ObjectUploader {

    private final StateFactory stateFactory;
    private final DigestFactory digestFactory;

    /** Name of the entry that holds the object data inside a directory. */
    public static final String OBJECT_DATA_NAME = ".peldavik_s3_object_data";
    /** Suffix marking object data of a key that ends with a slash. */
    public static final String SLASH_MARKER = "_peldavik_s3_slash";
    /** Object data entry for keys that end with a slash. */
    public static final String OBJECT_DATA_SLASH_NAME = OBJECT_DATA_NAME + SLASH_MARKER;

    /* Prefix of version ids derived from file ids. */
    private static final String FILE_ID_PREFIX = "#";

    static final IntegerConstant cleanupBatchLimit =
            new IntegerConstant("s3.upload.cleanupBatchLimit", 100);
    static final TimeConstant cleanupRetentionTime =
            new TimeConstant("s3.upload.cleanupRetentionTime", 1, TimeUnit.DAYS);
    /** Directory that uploads are written to before they get a committed name. */
    public static final String UPLOAD_DIR_NAME = ".peldavik_s3_upload";

    public ObjectUploader(StateFactory stateFactory, DigestFactory digestFactory) {
        this.stateFactory = stateFactory;
        this.digestFactory = digestFactory;
    }

    /**
     * Creates the object by first writing out content to a temporary file in
     * {@link #UPLOAD_DIR_NAME} and then committing it under the object's key.
     * The upload directory is created if it is missing.
     *
     * @param contentMd5     MD5 value from request header or null.
     * @param bucketClient   Client of the target bucket.
     * @param object         Template for the uploaded object.
     * @param metadataKeyOverride Key used instead of the object name, or null.
     * @param onSuccess      Task called upon successful upload.
     */
    public void putObject(final RequestContext requestContext, final String contentMd5,
            final BucketClient bucketClient, final S3Object object,
            String metadataKeyOverride, ExecutableTask onSuccess) throws S3Exception {
        final ClientContext ctx = bucketClient.getContext().withCredentials(
                requestContext.getBody().buildCredentials(bucketClient.getBucketName()));
        final String metadataKey = metadataKeyOverride == null ?
                object.getName() : metadataKeyOverride;
        final boolean customOverride = metadataKeyOverride != null;
        ChunkedWriter cw = null;

        String fileName = null;
        try {
            // Retries with a fresh random name until a file is created. An EEXIST collision loops
            // without limit; a missing or inaccessible upload directory is created once, and the
            // second such failure falls through to the outer catch and becomes AccessDenied.
            for (boolean triedEnsureDirectory = false; cw == null; ) {
                fileName = newTempPath();
                try {
                    cw = ctx.createFile(fileName, MetadataMaps.FILE_MODE.get(),
                               0L, 192, requestContext.getDecodedLength());
                } catch (PosixErrorException e) {
                    // A full quota maps to AccountProblem so the client sees a quota problem
                    // instead of an internal error.
                    if (e.getPosixError() == POSIX_ERROR_EDQUOT) {
                        throw new S3Exception(S3ErrorCode.AccountProblem, e);
                    } else if (e.getPosixError() == POSIX_ERROR_EEXIST) {
                        // Name collision, retry with a new name.
                    } else {
                        throw new S3Exception(S3ErrorCode.InternalError, e);
                    }
                } catch (NoSuchFileException | AccessDeniedException e) {
                    // If the temp dir is missing, create it and try again.
                    if (!triedEnsureDirectory) {
                        // The upload directory is created lazily on the first failed create, since
                        // a bucket may not have one yet.
                        ensureUploadDirectory(ctx);
                        triedEnsureDirectory = true;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (NoSuchFileException | AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException| IllegalArgumentException | IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        final String finalFileName = fileName;
        // An empty body gets no reader or digest. The upload commits right away with the default
        // ETag, so a Content-MD5 header must equal that value or finishUpload throws BadDigest.
        if (requestContext.getDecodedLength() == 0) {
            try {
                finishUpload(object, ctx, finalFileName, metadataKey, contentMd5,
                            S3Object.defaultEtag, customOverride, bucketClient.isVersioningEnabled());
                // Release resource for empty data chunk explicitly
                cw.close();
                onSuccess.onSuccess();
            } catch (IOException e) {
                deleteQuietly(ctx, finalFileName);
                throw new S3Exception(S3ErrorCode.InternalError, e);
            } catch (S3Exception e) {
                deleteQuietly(ctx, finalFileName);
                throw e;
            }
            return;
        }
        // From here on, the commit happens asynchronously in UploadCallback once the body has been
        // read and hashed. This method returns before the object exists.
        final DigestState digestState = digestFactory.create(requestContext.getDecodedLength());
        final UploadState bodyUploadState = stateFactory.create(cw,
                                                        requestContext.getDecodedLength());

        try {
            // The reader is created for its side effect of starting the transfer; the instance is
            // not kept.
            new AsyncBodyReader(
                    requestContext, requestContext.getBodyStream(true),
                    bodyUploadState, digestState,
                    new UploadCallback(
                            this,
                            digestState, object, ctx, finalFileName,
                            metadataKey, contentMd5,
                            customOverride, bucketClient,
                            onSuccess));
        } catch (S3Exception | IOException| IllegalArgumentException e) {
            // On a setup failure, the writer and the digest state are released independently. A
            // failure in one must not stop cleanup of the other or the deletion of the temp file.
            try {
                cw.close();
            } catch (Throwable t) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "File %s could not be closed because %s",
                        finalFileName, t);
            }
            try {
                digestState.close();
            } catch (Throwable t) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "MD5 state machine could not be terminated because %s", t);
            }
            // fileName here equals finalFileName; the temp file is removed so a failed request
            // leaves nothing behind in the upload directory.
            deleteQuietly(ctx, fileName);
            if (e instanceof S3Exception) {
                // Propagate original exception to keep type.
                throw (S3Exception)e;
            } else {
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
        }
    }

    /**
     * Copies the source object, or the requested range of it, into a temp file of the target
     * bucket and commits it under the target object's name. The copy is always committed without
     * versioning and without a commit-hook key override.
     */
    public static void copyObject(BucketClient srcBucketClient, S3Object srcObject,
            BucketClient targetBucketClient, S3Object targetObject,
            RangeHeader rangeHeader) throws S3Exception {
        final Map<String, String> meta =
                MetadataMaps.toMap(targetObject);
        String tmpPath = null;
        try {
            // Same retry scheme as putObject, except that a missing upload directory shows up here
            // as an S3Exception with AccessDenied, and it is ensured only once.
            for (boolean didEnsureDirectory = false, written = false; !written; ) {
                tmpPath = newTempPath();
                try {
                    ObjectUtil.writeContent(targetBucketClient.getContext(), ContentStreamSource.create(
                            srcBucketClient.getContext(), srcObject, rangeHeader), tmpPath,
                            meta, srcObject.getSize());
                    written = true;
                } catch (PosixErrorException e) {
                    // Random names only collide by chance, retry with a new name.
                    assert e.getPosixError() == POSIX_ERROR_EEXIST;
                } catch (S3Exception e) {
                    if (!didEnsureDirectory && e.getErrorCode() == S3ErrorCode.AccessDenied) {
                        ensureUploadDirectory(targetBucketClient.getContext());
                        didEnsureDirectory = true;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            deleteQuietly(targetBucketClient.getContext(), tmpPath);
            // A signature mismatch from reading the source stream keeps its own S3 error code
            // instead of collapsing into InternalError.
            if (e instanceof SignatureMismatchException) {
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch, e);
            } else {
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
        }
        try {
            // Passing a null request MD5 skips the digest check. The ETag is copied from the
            // target template.
            finishUpload(targetObject, targetBucketClient.getContext(), tmpPath,
                    targetObject.getName(), null, targetObject.getEtag(), false, false);
        } catch (S3Exception e) {
            deleteQuietly(targetBucketClient.getContext(), tmpPath);
            throw e;
        }
    }

    /**
     * Commit the finished upload of an S3-object into the bucket.
     *
     *  - Verify the MD5 of the request, if one was given.
     *  - Store the object metadata on the upload.
     *  - Ensure full control for the tenant and set the ACL of the upload.
     *  - Link the upload under the metadata key.
     *
     * @param uploadMetadata    Object that acts as template for the upload.
     * @param ctx               Client, must have write permissions to bucket.
     * @param uploadPath        Name of the upload.
     * @param metadataKey       Key of the object, might contain slashes (basically a path).
     * @param requestMd5        MD5 value from request header or null.
     * @param uploadMd5         Actual MD5 of the upload.
     * @param customOverride    True if the metadata key was overridden.
     */
    @SneakyThrows
    static void finishUpload(final S3Object uploadMetadata,
                                     final ClientContext ctx, final String uploadPath,
                                     String metadataKey,
                                     final String requestMd5, final String uploadMd5,
                                     final boolean customOverride,
                                     final boolean overwriteUploadIfExist) throws S3Exception {
        // The digest is checked before any metadata or link is written, so a mismatch leaves the
        // upload unlinked for the caller to delete.
        if (!Strings.isNullOrEmpty(requestMd5) && !requestMd5.equals(uploadMd5)) {
            throw new S3Exception(S3ErrorCode.BadDigest);
        }
        try {
            // The ETag has to be set before the metadata map is built, or the stored xattrs would
            // miss it.
            uploadMetadata.setEtag(uploadMd5);
            ctx.setXattrs(uploadPath, MetadataMaps.toMap(uploadMetadata));
            // Every committed object grants full control to the writing tenant, even when the
            // requested ACL did not include it.
            if (!uploadMetadata.getPermissions().hasGrants(Permission.FULL_CONTROL)) {
                uploadMetadata.getPermissions().addGrant(Permission.FULL_CONTROL,
                        new Grantee(GranteeType.ID, ctx.getTenantDomain()));
            }
            // For the owner, only missing default entries are added to the file ACL; for anyone
            // else, the whole S3 ACL is translated onto the file.
            final boolean isOwner = uploadMetadata.getPermissions().isOwnerOnlyFullControl(ctx.getTenantDomain());
            if (isOwner) {
                GlobalTypes.AccessControlList.Builder aclBuilder =
                        ctx.getAcl(uploadPath).toBuilder();
                if (AclUtils.removeFullControlEntry(aclBuilder)) {
                    ctx.setAcl(uploadPath, aclBuilder.build());
                }
            } else {
                ObjectUtil.setObjectAcl(ctx, uploadPath,
                        uploadMetadata.getPermissions(), ResourceType.REGULAR);
            }

            // A key ending in a separator cannot be a plain file name. Its data is stored as the
            // slash-marked data entry inside the directory of that name; for example, "a/b/"
            // becomes "a/b/.peldavik_s3_object_data_peldavik_s3_slash".
            if (metadataKey.endsWith(File.separator)) {
                final String[] slashKeyPath = ClientContext.splitPath(metadataKey);
                metadataKey = getObjectPath(slashKeyPath, true);
            }
            // The ACL is reapplied after linking only for non-owners on regular keys, because a
            // rename into a directory may pick up inherited entries.
            linkObjectEntry(uploadMetadata, ctx, uploadPath,
                            metadataKey, !customOverride,
                    overwriteUploadIfExist, !customOverride && !isOwner ?
                            uploadMetadata.getPermissions() : null);
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (IllegalStateException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    private static final IntegerConstant commitRetryLimit =
            new IntegerConstant("peldavik.s3.upload.commit_retry_limit", 3);

    /**
     * Links the upload into the bucket directory, creating missing parent
     * directories on the way.
     *
     * @param uploadMetadata      Metadata of the uploaded object.
     * @param ctx                 Client.
     * @param uploadPath          Path of the upload.
     * @param targetObjectPath    Path in the bucket dir under which the
     *                            upload is linked.
     * @param initialAcl          ACL to set on path. If null no ACL is applied.
     * @throws S3Exception If linking did not succeed within the retry limit.
     */
    @SneakyThrows
    private static void linkObjectEntry(S3Object uploadMetadata,
            ClientContext ctx, String uploadPath,
            String targetObjectPath,
            boolean allowOverwriteFile, boolean overwriteUploadIfExist,
            AclPolicy initialAcl) {
        // A limit of zero would fail at once with SlowDown without ever trying, so it is rejected
        // as a configuration error.
        Preconditions.checkArgument(commitRetryLimit.get() > 0);
        String[] keyPath = ClientContext.splitPath(targetObjectPath);
        int tries = 0;
        // Each failed attempt repairs one cause (missing parents, or a directory at the target)
        // and then retries the rename. If all attempts are used up, the result is SlowDown.
        for (; tries < commitRetryLimit.get(); tries++) {
            try {
                if (overwriteUploadIfExist) {
                    ctx.renameVersioned(uploadPath, targetObjectPath);
                    // With versioning, the version id is "#" followed by the file id of the entry
                    // that now sits at the target.
                    uploadMetadata.setVersionId(FILE_ID_PREFIX +
                            ctx.stat(targetObjectPath, false, false).getFileId());
                } else {
                    ctx.rename(uploadPath, targetObjectPath);
                }
                if (null != initialAcl) {
                    ObjectUtil.setAclOnPath(ctx, targetObjectPath, initialAcl);
                }
                break;
            } catch (NoSuchFileException | NotDirectoryException entry) {
                // A missing parent is only possible when the key has at least one directory
                // component.
                assert keyPath.length > 1;
                createParentDirectories(ctx, Arrays.copyOfRange(keyPath, 0, keyPath.length - 1),
                        initialAcl);
            } catch (PosixErrorException e) {
                // EISDIR means the key already names a directory, for example because "a/b/c"
                // exists when "a/b" is written; the data then goes into that directory's data
                // entry.
                if (e.getPosixError() == POSIX_ERROR_EISDIR) {
                    try {
                        // Target is a directory, store the object data inside it.
                        final String objectPath = getObjectPath(keyPath, uploadMetadata.isDirectory());
                        ctx.rename(uploadPath, objectPath);
                        targetObjectPath = objectPath;
                        if (null != initialAcl) {
                            ObjectUtil.setAclOnPath(ctx, targetObjectPath, initialAcl);
                        }
                        break;
                    } catch (NoSuchFileException ignore) { }
                } else {
                    throw e;
                }
            }
        }

        if (tries >= commitRetryLimit.get()) {
            throw new S3Exception(S3ErrorCode.SlowDown);
        }

        // The commit hook runs only for keys that are not overridden, and only after the link
        // succeeded, with the final path, which may be inside a directory.
        if (allowOverwriteFile && null != uploadMetadata.getRetention()) {
            uploadMetadata.getRetention().applyToFile(ctx, targetObjectPath);
        }
    }

    /**
     * Creates the missing parent directories of an object.
     *
     * @param ctx         Client connection.
     * @param keyPathHead Parent directories of new object relative to bucket.
     * @param initialAcl  ACL to apply when creating parents.
     */
    private static void createParentDirectories(ClientContext ctx, String[] keyPathHead,
            AclPolicy initialAcl) throws IOException, S3Exception {
        int i = 0;
        // Concurrent writers can create or remove parents in between. ENOENT and EEXIST restart
        // the walk from the full depth, up to the retry limit.
        for (; i < commitRetryLimit.get(); i++) {
            int dirEnd = keyPathHead.length;
            try {
                // Walks upward until a directory can be created or already exists; dirEnd then
                // marks the deepest existing level, and everything below it is created in the
                // following loop.
                while (!ensureDirectory(ctx, Arrays.copyOfRange(keyPathHead, 0, dirEnd),
                        initialAcl)) {
                    dirEnd--;
                    assert dirEnd >= 0;
                }
                // Create the missing directories below the deepest existing one.
                for (int missingEnd = dirEnd + 1; missingEnd <= keyPathHead.length; missingEnd++) {
                    ctx.createDirectory(joinPath(keyPathHead, missingEnd).toString(),
                            MetadataMaps.DIRECTORY_MODE.get(), null);
                }
                break;
            } catch (NoSuchFileException entry) {
                // A directory vanished concurrently, retry.
            } catch (FileAlreadyExistsException | PosixErrorException e) {
                if (e instanceof PosixErrorException
                        && ((PosixErrorException) e).getPosixError() != POSIX_ERROR_EEXIST) {
                    throw e;
                }
            }
        }
        if (i >= commitRetryLimit.get()) {
            throw new S3Exception(S3ErrorCode.SlowDown);
        }
    }

    /**
     * Creates the directory at the given key path. If a regular file is in
     * the way, it is replaced by a directory that holds the file's data.
     *
     * @param ctx         Client connection.
     * @param keyPathHead Key path to directory.
     * @param parentAcl   ACL from previous directories.
     * @return False if the parent directory does not exist.
     */
    private static boolean ensureDirectory(ClientContext ctx, String[] keyPathHead,
            AclPolicy parentAcl) throws IOException {
        // The entry may already exist as a directory, which is reused, or as a regular file, which
        // is turned into a directory that holds the file's data.
        String path = String.join(File.separator, keyPathHead);
        try {
            ctx.createDirectory(path, MetadataMaps.DIRECTORY_MODE.get(), null);
        } catch (NoSuchFileException entry) {
            return false;
        } catch (FileAlreadyExistsException | PosixErrorException e) {
            if (e instanceof FileAlreadyExistsException
                    || ((PosixErrorException) e).getPosixError() == POSIX_ERROR_EEXIST) {
                final FileInfo nextStat = ctx.stat(path, false, true);
                if (nextStat.isDirectory()) {
                    // When the ACL was set on this existing directory, propagation starts one
                    // level higher. Otherwise no ACL is pushed to the parents.
                    if (null != parentAcl
                            && ObjectUtil.setAclFromStat(ctx, nextStat, path, parentAcl)) {
                        keyPathHead = Arrays
                                .copyOfRange(keyPathHead, 0, keyPathHead.length - 1);
                    } else {
                        // Mark acl as unavailable
                        parentAcl = null;
                    }
                } else {
                    // A regular file in the way becomes a directory. The directory ACL is built
                    // from the file's stat so that the old object keeps its access.
                    replaceDirectory(ctx, keyPathHead, ObjectResolver.buildAcl(ctx.getTenantDomain(), nextStat));
                }
            } else {
                throw e;
            }
        }
        if (parentAcl != null) {
            ObjectUtil.applyAclToParents(ctx, keyPathHead, parentAcl);
        }
        return true;
    }

    /**
     * Replaces a file by a directory on the given path
     * and moves the file into the new directory as its object data.
     *
     * @param ctx         Client connection.
     * @param keyPathHead Key path to replaced file.
     * @param assignAcl   Initial ACL of directory.
     */
    @SneakyThrows
    private static void replaceDirectory(ClientContext ctx, String[] keyPathHead,
            AclPolicy assignAcl) {
        final String path = String.join(File.separator, keyPathHead);
        final String objectDataPath = getObjectDataPath(keyPathHead);
        // Steps in order: move the file aside to a sibling data name, create the directory at its
        // old path, then move the data inside as the directory's data entry. For example, "a/b"
        // becomes "a/b/.peldavik_s3_object_data".
        final String objectDataSlashMarkerPath = getObjectPath(keyPathHead, false);
        try {
            ctx.rename(path, objectDataPath);
            ctx.createDirectory(path, MetadataMaps.DIRECTORY_MODE.get(), null);
            ObjectUtil.setAclIfPresent(ctx, path, assignAcl);
            ctx.rename(objectDataPath, objectDataSlashMarkerPath);
        } catch (PosixErrorException e) {
            // EISDIR would mean the path was already a directory, which the caller ruled out, so
            // it is treated as a broken state rather than passed on.
            Preconditions.checkState(e.getPosixError() != POSIX_ERROR_EISDIR);
            throw e;
        }
    }


    /**
     * Stores an upload part into the bucket.
     *
     * @param bucketName             Name of bucket.
     * @param ctx                    Client.
     * @param sourceBucketPermission Principal whose credentials are used for the bucket.
     * @param sourceObject           Metadata of the part.
     * @param etag                   ETag stored with the part.
     * @param cachedBuffer           Source of the part's content.
     * @param metadataKey            Key the part is stored under.
     * @param length                 Length of body to read.
     */
    public void putObjectPart(final String bucketName,
                              final ClientContext ctx,
                              final S3Principal sourceBucketPermission,
                              final S3Object sourceObject,
                              final String etag,
                              final ContentStreamSource cachedBuffer,
                              final String metadataKey,
                              final long length) throws S3Exception {
        // The part is written with the credentials of the source bucket principal, not the
        // caller's.
        final ClientContext sourceBucketCtx = ctx.withCredentials(sourceBucketPermission.buildCredentials(bucketName));
        final Map<String, String> meta = MetadataMaps.toMap(sourceObject);
        // The given ETag overrides any ETag taken from the part's metadata.
        meta.put(MetadataKey.ETAG.getKey(), etag);

        String fileName = null;
        try {
            for (boolean didEnsureDirectory = false, written = false; !written; ) {
                fileName = newTempPath();
                try {
                    ObjectUtil.writeContent(sourceBucketCtx, cachedBuffer, fileName, meta, length);
                    written = true;
                } catch (PosixErrorException e) {
                    // Random names only collide by chance, retry with a new name.
                    assert e.getPosixError() == POSIX_ERROR_EEXIST;
                } catch (S3Exception e) {
                    if (!didEnsureDirectory && e.getErrorCode() == S3ErrorCode.AccessDenied) {
                        ensureUploadDirectory(sourceBucketCtx);
                        didEnsureDirectory = true;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            deleteQuietly(sourceBucketCtx, fileName);
            if (e instanceof SignatureMismatchException) {
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch, e);
            } else {
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
        }
        try {
            finishUpload(sourceObject, sourceBucketCtx, fileName,
                    metadataKey, null, etag, false, false);
        } catch (S3Exception e) {
            deleteQuietly(sourceBucketCtx, fileName);
            throw e;
        }
    }

    /**
     * Writes an empty file flagged as delete marker under the given key.
     */
    static void writeDeleteMarker(final ClientContext ctx,
                                  final String metadataKey) throws S3Exception {
        try {
            final String path = newTempPath();
            // The delete marker is an empty, closed file, and the flag is set before the versioned
            // rename, so the marker never appears without the flag.
            ctx.createFile(path, MetadataMaps.FILE_MODE.get(), 0L,
                    192, 0L).close();
            ctx.setXattr(path, MetadataKey.OBJECT_DELETE_MARKER.getKey(), "true", false);
            ctx.renameVersioned(path, metadataKey);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Deletes upload temp files that are older than the retention time, at most one listing batch
     * per call. Errors are logged and never thrown.
     */
    void cleanupStaleUploads(ClientContext ctx) {
        try {
            Iterator<FileInfo> filesIter = ctx.listDirectory(
                    UPLOAD_DIR_NAME, null, null,
                    cleanupBatchLimit.get(), false, false);
            long now = Clock.currentTimeSeconds();
            while (filesIter.hasNext()) {
                final FileInfo fileStat = filesIter.next();
                // Stop at the first upload that is not stale yet.
                if (cleanupRetentionTime.getInS() > now - fileStat.getMtimeS() ||
                    cleanupRetentionTime.getInS() > now - fileStat.getCtimeS()) {
                    return;
                }

                assert fileStat.getBaseName().startsWith(UPLOAD_DIR_NAME);
                try {
                    ctx.delete(fileStat.getFullPath());
                } catch (NoSuchFileException e) { /* Already deleted. */ }
            }
        } catch (NoSuchFileException e) {
            // No upload directory.
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Cleaning S3 uploads failed: %s", t);
        }
    }

    /**
     * Creates a new temp file name by using the current time and some random entropy.
     *
     * @return A temp file name that is somewhat ordered by time.
     */
    static String newTempPath() {
        // Timestamp first for rough time ordering, which the cleanup pass relies on, plus a
        // non-negative random int to avoid collisions. Math.abs of Integer.MIN_VALUE stays
        // negative, which only adds a '-' to the name.
        return UPLOAD_DIR_NAME + File.separator + Clock.currentTimeMillis() +
                Math.abs(ThreadLocalRandom.current().nextInt());
    }

    /**
     * Creates the temporary upload directory (if missing).
     *
     * @param ctx Client bound to the bucket.
     * @throws S3Exception If upload directory can not be created.
     */
    static void ensureUploadDirectory(ClientContext ctx) throws S3Exception {
        try {
            // Created with system credentials under the caller's tenant, so that the directory
            // exists even when the user cannot create it; its ACL is then set to the default
            // bucket ACL.
            final ClientContext systemCtx = ctx.withCredentials(ClientContext.SYSTEM_CREDENTIALS
                    .toBuilder().setTenantDomain(ctx.getTenantDomain()).build());
            systemCtx.createDirectory(UPLOAD_DIR_NAME, MetadataMaps.DIRECTORY_MODE.get(), null);
            systemCtx.setAcl(UPLOAD_DIR_NAME, AclUtils.defaultBucketAcl);
        } catch (FileAlreadyExistsException e) {
            // Upload directory exists already.
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixErrorException e) {
            // ENOENT here means the bucket itself is missing, which is reported as AccessDenied.
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new S3Exception(S3ErrorCode.AccessDenied, e);
            } else if (e.getPosixError() == POSIX_ERROR_EDQUOT) {
                throw new S3Exception(S3ErrorCode.AccountProblem, e);
            } else if (e.getPosixError() == POSIX_ERROR_EACCES) {
                throw new S3Exception(S3ErrorCode.AccessDenied, e);
            } else {
                throw new S3Exception(S3ErrorCode.InternalError,
                        new Exception("Temporary upload directory could not be accessed: " + e));
            }
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError,
                    new Exception("Temporary upload directory could not be accessed: " + e));
        }
    }

    static void deleteQuietly(ClientContext ctx, String path) {
        // Callers pass a null path when no temp name was generated yet.
        if (Strings.isNullOrEmpty(path)) {
            return;
        }
        try {
            ctx.delete(path);
        } catch (Throwable e) {
            // Best effort.
        }
    }

    static String getObjectDataPath(String[] keyPathHead) {
        // Builds the sibling data name for a path; for example, ["a","b"] gives
        // "a/.peldavik_s3_object_datab".
        final StringJoiner joiner = joinPath(keyPathHead, keyPathHead.length - 1);
        joiner.add(OBJECT_DATA_NAME + keyPathHead[keyPathHead.length - 1]);
        return joiner.toString();
    }

    static String getObjectPath(String[] keyPathHead, boolean suffixKey) {
        final StringJoiner joiner = joinPath(keyPathHead, keyPathHead.length);
        if (suffixKey) {
            joiner.add(OBJECT_DATA_SLASH_NAME);
        } else {
            joiner.add(OBJECT_DATA_NAME);
        }
        return joiner.toString();
    }

    /**
     * Joins the first len components with the separator; len must not exceed the array length.
     */
    static StringJoiner joinPath(String[] keyPathHead, int len) {
        assert len <= keyPathHead.length;
        final StringJoiner joiner = new StringJoiner(File.separator);
        for (int i = 0; i < len; i ++) {
            joiner.add(keyPathHead[i]);
        }
        return joiner;
    }
}
