package com.peldavik.s3.multipart;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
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
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.MetadataMaps;
import com.peldavik.s3.acl.ResourceType;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.Permission;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * This object stores all the relevant temporary data for multipart uploads in
 * the <code>.peldavik.s3.multipart</code> directory. Inside this directory, S3 objects are
 * represented by their escaped name. Each object has a
 * <code>.peldavik.s3.multipart/&lt;object&gt;</code> directory with one directory
 * per upload of the object inside it.
 */
public class MultipartStore {

    /**
     * Temporary directory for multipart uploads.
     */
    public static final String MULTIPART_DIR = ".peldavik.s3.multipart";

    /**
     * Minimum age of an incomplete multipart upload directory before the cleanup removes it.
     */
    private final static TimeConstant CLEANUP_RETENTION_TIME = new TimeConstant("peldavik.s3.multipart.cleanup_retention_time", 24L, TimeUnit.HOURS);

    /**
     * Maximum number of entries listed per cleanup run.
     */
    private final static IntegerConstant CLEANUP_BATCH_LIMIT = new IntegerConstant("peldavik.s3.multipart.cleanup_batch_limit", 1000);

    private final BucketClient client;

    public MultipartStore(BucketClient client) {
        this.client = client;
    }

    BucketClient getClient() {
        return client;
    }

    /**
     * Create the actual directory representing the object by its canonical path.
     * This creates the folder if it doesn't exist. Then an upload metadata folder
     * is created and ACLs are set properly. ACL operations are only needed to
     * respect custom permissions and can be skipped if only full control for
     * the owner is granted.
     *
     * @param dest destination of the upload to create a record
     * @return the multipart upload for this object
     * @throws S3Exception if the upload directory cannot be created
     */
    MultipartUpload createBucketFolder(S3Object dest) throws S3Exception {
        // Every storage failure is turned into an S3 error here, so callers only ever see
        // S3Exception; a denied access maps to AccessDenied and everything else to InternalError.
        try {
            String bucketPath = bucketPath(dest.getName());
            try {
                // The stat only checks whether the object directory exists, and the shared
                // multipart directory is created only on that miss path.
                client.getContext().stat(bucketPath, false, false);
            } catch (NoSuchFileException e) {
                ensureMultipartDirectory(client.getContext());
                try {
                    // A concurrent upload for the same object may create this directory first, so
                    // an existing directory is accepted.
                    client.getContext().createDirectory(bucketPath, MetadataMaps.DIRECTORY_MODE.get(), null);
                } catch (FileAlreadyExistsException ignored) {
                }
            }
            // each upload gets a name derived from the current time; on a name
            // collision the creation is retried.
            for (;;) try {
                // The upload id comes from the clock in microseconds, so two uploads started in
                // the same microsecond collide and the loop below retries.
                MultipartUpload upload = new MultipartUpload(this, Clock.currentTimeMicros(), dest);
                client.getContext().createDirectory(upload.getPath(), MetadataMaps.DIRECTORY_MODE.get(),
                        upload.toAttributes()
                );
                // if no grantee has full control, the uploading user gets it
                if (!dest.getPermissions().hasGrants(Permission.FULL_CONTROL)) {
                    // This grant changes the caller's permission object, so the check below and
                    // any later use of dest see the added owner grant.
                    dest.getPermissions().addGrant(Permission.FULL_CONTROL,
                            new Grantee(GranteeType.ID, client.getUserId())
                    );
                }
                // only the uploading user has full control, so no custom ACL is needed
                if (dest.getPermissions().isOwnerOnlyFullControl(client.getUserId())) {
                    // With only owner full control, the full control entry is removed from the
                    // inherited ACL and written back only when something was actually removed.
                    GlobalTypes.AccessControlList.Builder acl = client.getContext().getAcl(upload.getPath()).toBuilder();
                    if (AclUtils.removeFullControlEntry(acl)) {
                        client.getContext().setAcl(upload.getPath(), acl.build());
                    }
                    return upload;
                }
                // Any other grants are written onto the upload directory as a custom ACL.
                ObjectUtil.setObjectAcl(client.getContext(), upload.getPath(), dest.getPermissions(), ResourceType.FOLDER);
                return upload;
            } catch (FileAlreadyExistsException ignored) {
                // Waiting one millisecond makes sure the next clock reading differs, so the
                // retried name cannot collide for the same reason again.
                Thread.sleep(1);
                // retry with a new name
            }
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException | IllegalArgumentException | IllegalStateException | InterruptedException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    MultipartUpload getUpload(S3Path bucket, String id) throws S3Exception {
        // The id is checked before it is used in a path, so "..", "." or an id with a separator
        // cannot leave the object's directory; all of these are reported as NoSuchUpload.
        if (!isUploadIdName(id)) {
            throw new S3Exception(S3ErrorCode.NoSuchUpload);
        }
        try {
            // The stat result already holds the upload's attributes, and the upload is rebuilt
            // from them.
            return new MultipartUpload(this, client.getContext().stat(getUploadPath(bucket.getObjectName(), id), true, true));
        } catch (NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.NoSuchUpload, e);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException | IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Results are the uploads at or after the key marker, and, for the marker key itself, those
     * whose id sorts after the upload id marker; at most maxUploads are returned, sorted.
     */
    Iterator listUploads(String prefix, String keyMarker, String uploadIdMarker, int maxUploads) throws S3Exception {
        Iterator<FileInfo> iterator;
        List<MultipartUpload> uploads = Lists.newArrayList();
        String searchStartPath = Strings.isNullOrEmpty(keyMarker) ? null : normalizeKey(keyMarker);
        try {
            // One extra entry is requested so there is a way to see whether more entries exist
            // beyond the page.
            iterator = client.getContext().listDirectory(MULTIPART_DIR, null, searchStartPath, maxUploads + 1, true, false);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (NoSuchFileException ignore) {
            // It's okay to have no uploads yet
            return Collections.emptyIterator();
        } catch (IOException | IllegalArgumentException | IllegalStateException e2) {
            throw new S3Exception(S3ErrorCode.InternalError, e2);
        }

        try {
            // The prefix is escaped the same way as the directory names so that the startsWith
            // test compares like with like; a null prefix matches every entry.
            prefix = escapeSeparators(prefix == null ? "" : prefix);

            while (uploads.size() < maxUploads && iterator.hasNext()) {
                FileInfo fileInfo = iterator.next();
                try {
                    if (fileInfo.isDirectory() && fileInfo.getName().startsWith(prefix)) {
                        // file info name is already sanitized as it comes from sanitized input
                        if (Strings.isNullOrEmpty(keyMarker) || fileInfo.getName().compareTo(escapeSeparators(keyMarker)) >= 0) {
                            String childSearchStartPath = null;
                            // The upload id marker only applies inside the directory of the key
                            // marker itself; for every later key the listing starts at the
                            // beginning.
                            if (!(Strings.isNullOrEmpty(keyMarker) ||
                                    !fileInfo.getName().equals(escapeSeparators(keyMarker)) ||
                                    Strings.isNullOrEmpty(uploadIdMarker)
                            )) {
                                childSearchStartPath = normalizeKey(uploadIdMarker);
                            }
                            Iterator<FileInfo> childIterator = client.getContext().listDirectory(MULTIPART_DIR +
                                            File.separator + fileInfo.getName(), null, childSearchStartPath,
                                    maxUploads + 1 - uploads.size(), true, false);
                            FileInfo currentInfo;
                            // the uploads of this object end at the first missing entry
                            while (uploads.size() < maxUploads && childIterator.hasNext()
                                    && (currentInfo = childIterator.next()) != null) {
                                MultipartUpload currentUpload = new MultipartUpload(this, currentInfo);
                                // Uploads of the marker key are skipped unless their id is greater
                                // than the upload id marker, so the marker upload itself is never
                                // returned again.
                                if (!currentUpload.getDestination().getObjectName().equals(keyMarker) ||
                                        currentUpload.getId().compareTo(Strings.nullToEmpty(uploadIdMarker)) > 0) {
                                    uploads.add(currentUpload);
                                }
                            }
                        }
                    }
                } catch (S3Exception | IOException | IllegalStateException | IllegalArgumentException e) {
                    // A single unreadable upload is logged and skipped so that it cannot fail the
                    // whole listing.
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Skipping multipart upload '%s'.", fileInfo.getName());
                }
            }
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        // Uploads are collected per object directory, so they are sorted once at the end to give
        // one ordered result.
        Collections.sort(uploads, MultipartUploadComparator.INSTANCE);

        return uploads.listIterator();
    }

    /**
     * The name is normalized, but the id is put into the path as given, so callers must check it
     * with isUploadIdName first.
     */
    static String getUploadPath(String name, String id) {
        return bucketPath(name) + File.separator + id;
    }

    /**
     * @return whether the id is a single path element below the object directory
     */
    private static boolean isUploadIdName(String id) {
        return !Strings.isNullOrEmpty(id)
                && !id.equals(".")
                && !id.equals("..")
                && !id.contains(File.separator)
                && !id.contains("/");
    }

    /**
     * @return the canonical path for an object
     */
    private static String bucketPath(String name) {
        return MULTIPART_DIR + File.separator + normalizeKey(name);
    }

    private static String normalizeKey(String marker) {
        // Trailing path list separators are removed before escaping, so "a:" and "a" map to the
        // same directory.
        while (marker.endsWith(File.pathSeparator)) {
            marker = marker.substring(0, marker.length() - 1);
        }
        return escapeSeparators(marker);
    }

    private static String escapeSeparators(String name) {
        // Every file separator becomes "_", which keeps an object key as one path element; "a/b"
        // and "a_b" therefore share one directory.
        return name.replace(Matcher.quoteReplacement(File.separator), "_");
    }

    /**
     * Make sure the multipart upload directory exists, using a client context
     * for the same tenant domain.
     */
    static void ensureMultipartDirectory(ClientContext client) throws S3Exception {
        try {
            try {
                // The directory is created with root credentials in the caller's tenant domain, so
                // it exists even when the user cannot create it, and then gets the default bucket
                // ACL.
                ClientContext multipartClient = client.withCredentials(ClientContext.ROOT_CREDENTIALS.toBuilder()
                        .setTenantDomain(client.getTenantDomain()).build());

                multipartClient.createDirectory(MULTIPART_DIR, MetadataMaps.DIRECTORY_MODE.get(), null);
                multipartClient.setAcl(MULTIPART_DIR, AclUtils.defaultBucketAcl);
            } catch (FileAlreadyExistsException alreadyExists) {
                // fine, another client seems to have just created the directory
            }
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixErrorException e) {
            // A missing parent is reported as AccessDenied and a quota error as AccountProblem;
            // any other POSIX error becomes InternalError.
            if (e.getPosixError() == POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new S3Exception(S3ErrorCode.AccessDenied, e);
            } else if (e.getPosixError() == POSIXErrno.POSIX_ERROR_EDQUOT) {
                throw new S3Exception(S3ErrorCode.AccountProblem, e);
            } else if (e.getPosixError() == POSIXErrno.POSIX_ERROR_EACCES) {
                throw new S3Exception(S3ErrorCode.AccessDenied, e);
            }
            throw new S3Exception(S3ErrorCode.InternalError,
                    new Exception("Temporary upload directory could not be accessed: " + e)
            );
        } catch (Throwable t) {
            throw new S3Exception(S3ErrorCode.InternalError,
                    new Exception("Temporary upload directory could not be accessed: " + t));
        }
    }

    /**
     * The cleanup deletes an upload directory only after its access, modification and change times
     * are all at least the retention time old, and each run lists at most one batch of objects and
     * one batch of uploads per object.
     */
    public static void cleanupStaleUploads(ClientContext client) {
        // get as many meta dirs for uploads as possible per batch and get their file info
        long currentUnixTimestamp = Clock.currentTimeSeconds();
        try {
            Iterator<FileInfo> result = client.listDirectory(MULTIPART_DIR, null, null, CLEANUP_BATCH_LIMIT.get(), false, false);
            FileInfo currentEntry;

            while (result.hasNext()) {
                currentEntry = result.next();
                assert currentEntry.isDirectory();
                assert currentEntry.getBaseName().startsWith(MULTIPART_DIR);
                try {
                    Iterator<FileInfo> uploadEntries = client.listDirectory(currentEntry.getFullPath(), null, null,
                            CLEANUP_BATCH_LIMIT.get(), false, false);
                    while (uploadEntries.hasNext()) {
                        FileInfo uploadEntry = uploadEntries.next();
                        if (isStale(uploadEntry, currentUnixTimestamp)) {
                            try {
                                // The parts of a stale upload go first, so its directory is empty.
                                Iterator<FileInfo> parts = client.listDirectory(uploadEntry.getFullPath(), null, null,
                                        0, false, false);
                                while (parts.hasNext()) {
                                    client.delete(parts.next().getFullPath());
                                }
                                client.deleteDirectory(uploadEntry.getFullPath());
                            } catch (DirectoryNotEmptyException | NoSuchFileException ignored) {
                            }
                        }
                    }
                } catch (NoSuchFileException ignored) {
                }
                // check against unix time stamps
                if (isStale(currentEntry, currentUnixTimestamp)) {
                    try {
                        // A directory that still holds content is not removed, and an entry that
                        // is already gone is ignored.
                        client.deleteDirectory(currentEntry.getFullPath());
                    } catch (DirectoryNotEmptyException | NoSuchFileException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            // cleanup is best effort, errors are ignored
        }
    }

    private static boolean isStale(FileInfo entry, long currentUnixTimestamp) {
        return (currentUnixTimestamp - entry.getAtimeS() >= CLEANUP_RETENTION_TIME.getInS()) &&
                (currentUnixTimestamp - entry.getMtimeS() >= CLEANUP_RETENTION_TIME.getInS()) &&
                (currentUnixTimestamp - entry.getCtimeS() >= CLEANUP_RETENTION_TIME.getInS());
    }
}
