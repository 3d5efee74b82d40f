package com.peldavik.metadata.ops;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.GlobalTypes.SYSTEM_V_FCNTL;
import com.peldavik.proto.RPC.POSIXErrno;
import lombok.SneakyThrows;

/** Lookup and check helpers shared by metadata operations. */
public final class EntryLookups {
    private EntryLookups() {
    }

    /** Returns entry by id or throws ENOENT. */
    @SneakyThrows
    public static InodeMetadata getExistingEntry(AccessSession session, long id) {
        // Deleted or unlinked entries are returned as well; getLiveEntry adds that filter.
        InodeMetadata file = session.getFile(id);
        if (file == null) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file or directory does not exist");
        }
        // A snapshot version of 0 marks the entry as read from the live tree.
        file.setSnapshotVersion(0L);
        return file;
    }

    /** Returns live entry by id or throws ENOENT. */
    public static InodeMetadata getLiveEntry(AccessSession session, long id)
            throws ErrorResponseException {
        InodeMetadata file = getExistingEntry(session, id);
        if (file.isDeletedAndUnlinked()) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file or directory does not exist");
        }
        return file;
    }

    /** Returns entry by id at {@code volumeVersion} or throws ENOENT if missing or deleted. */
    public static InodeMetadata lookupVersion(
            AccessSession session, long id, long volumeVersion)
            throws ErrorResponseException {
        assert volumeVersion >= 0;
        // The volume version is converted to a snapshot version for the lookup, but the deletion
        // check and the stamp on the entry use the unconverted volume version.
        InodeMetadata file = session.getFileAt(id, session.toSnapshotVersion(volumeVersion));
        // An entry deleted at or before the requested version counts as missing, just like an
        // absent one.
        if (file != null && !file.isDeletedAtOrBefore(volumeVersion)) {
            file.setSnapshotVersion(volumeVersion);
            return file;
        }
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                "file or directory does not exist");
    }

    /** Returns visible entry by id or throws ENOENT if missing, deleted, or unlinked. */
    public static InodeMetadata getVisibleEntry(AccessSession session, long id)
            throws ErrorResponseException {
        InodeMetadata file = findEntry(session, id);
        if (file.isDeletedAndUnlinked()) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file or directory does not exist");
        }
        return file;
    }

    /** Returns entry by id or throws ENOENT if not in the database. */
    public static InodeMetadata findEntry(AccessSession session, long id)
            throws ErrorResponseException {
        // This reads through getFileRaw, unlike getExistingEntry, which uses getFile; both stamp
        // version 0.
        InodeMetadata file = session.getFileRaw(id);
        if (file == null) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file or directory does not exist");
        }
        file.setSnapshotVersion(0L);
        return file;
    }

    /** Returns the child with {@code fileName} or throws ENOENT if not found. */
    public static InodeMetadata getChildEntry(
            AccessSession session, long parentExtId, ByteString fileName, long volumeVersion,
            Long oldParentIdForCheck)
            throws ErrorResponseException {
        // Despite the method name, the result is treated as a lookup: null means no child has that
        // name.
        InodeMetadata file =
                session.getChildFile(parentExtId, fileName, volumeVersion,
                        oldParentIdForCheck);
        throwIfNotExists(file);
        return file;
    }

    /** Throws ENOENT when {@code file} is absent. */
    public static void throwIfNotExists(InodeMetadata file) throws ErrorResponseException {
        if (file == null) {
            // Trace line written before throwing, so ENOENT failures show up in request traces.
            RequestTrace.logLine("throwEnoentIfNotExists");
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file or directory does not exist");
        }
    }

    /** Throws ENOENT when {@code dir} is absent and ENOTDIR when it is no directory. */
    public static void checkIsDirectory(InodeMetadata dir) throws ErrorResponseException {
        throwIfNotExists(dir);
        if (dir.getFileType() != FileType.DIRECTORY) {
            throw new ErrorResponseException(POSIXErrno.POSIX_ERROR_ENOTDIR,
                    "%s is not a directory", dir.getFileName().toStringUtf8());
        }
    }

    /**
     * Idempotent create: returns the existing entry when it was created by {@code rpcRequestId};
     * else EEXIST; null if absent.
     */
    public static InodeMetadata getExclusiveEntry(AccessSession session, long parentId,
                                                  ByteString name, long volumeVersion,
                                                  long rpcRequestId)
            throws ErrorResponseException {
        // No old-parent check is passed for creation lookups.
        InodeMetadata file = session.getChildFile(parentId, name, volumeVersion,
                null);
        if (file != null) {
            Long createdBy = file.getCreatedByRpcRequestId();
            // A null creator id never matches, so entries made without a request id always yield
            // EEXIST.
            if (createdBy != null && createdBy.longValue() == rpcRequestId) {
                return file;
            }
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EEXIST,
                    "file or directory exists already");
        } else {
            return null;
        }
    }

    /** Sets ctime on {@code file}. */
    public static void updateTimes(InodeMetadata file, long now) {
        // Only ctime changes; mtime is left as it is.
        file.setCtimeS(now);
    }

    /** Sets both ctime and mtime on {@code file}. */
    public static void updateTimesAndCtime(InodeMetadata file, long now) {
        file.setCtimeS(now);
        file.setMtimeS(now);
    }

    /**
     * Sets atime when older than {@code atimeUpdatePeriod}; returns true when updated.
     *
     * @param metadata mutated in place; caller queues write when true
     */
    public static boolean shouldUpdateAtime(
            InodeMetadata metadata, long now, long atimeUpdatePeriod) {
        // A period of 0 or less is not allowed, since with 0 every call would rewrite atime.
        assert atimeUpdatePeriod > 0;
        // For example, atime 1000, now 1100 and period 60 give a difference of 100, which is at
        // least 60, so atime becomes 1100.
        long diff = now - metadata.getAtimeS();
        if (diff >= atimeUpdatePeriod) {
            metadata.setAtimeS(now);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects a mode whose file-type bits name another type, for example a regular-file bit on
     * mkdir; leaving the type bits zero is allowed. Other types are not checked.
     */
    @SneakyThrows
    public static void checkCreateMode(FileType type, int mode, ByteString name) {
        switch (type) {
            case DIRECTORY:
                // Among the file type bits only the directory bit may be set
                if ((mode & InodeMetadata.fileTypeMask
                        & ~GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber()) != 0) {
                    throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EPERM,
                            "Cannot create directory '" + name.toStringUtf8() +
                                    "' due to invalid mode: " + mode);
                }
                break;
            case FILE:
                if ((mode & InodeMetadata.fileTypeMask
                        & ~GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG.getNumber()) != 0) {
                    throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EPERM,
                            "Cannot create file '" + name.toStringUtf8() +
                                    "' due to invalid mode: " + mode);
                }
                break;
        }
    }
}
