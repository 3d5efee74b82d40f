package com.peldavik.metadata.ops;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.policy.LayoutOverride;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.proto.MRCLOWLEVEL.DirectoryEntry.Builder;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.proto.POLICIESDATAMODEL.TimestampUpdatePolicy;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;
import lombok.SneakyThrows;

/** Reads directory entries for a path, including ".", ".." and snapshot entries. */
public class DirectoryReader {
    private static final ByteString DOT_NAME = ByteString.copyFromUtf8(".");
    private static final ByteString DOT_DOT_NAME = ByteString.copyFromUtf8("..");

    private final FileLayoutFactory policies;

    /** @param policies yields timestamp update policy for atime updates */
    public DirectoryReader(FileLayoutFactory policies) {
        this.policies = policies;
    }

    /**
     * Reads a directory and fills {@code listing}.
     *
     * @param session DB layer
     * @param auth current user
     * @param override volume-level overrides
     * @param logPosition log position to read at, or null
     * @param path resolved directory path
     * @param cookie opaque directory tree cursor, or null
     * @param addStat whether the caller requested POSIX attributes
     * @param addXAttrs whether the caller requested extended attributes
     * @param addSystemXAttrs whether the caller requested system extended attributes
     * @param maxSize limit on number of entries to return, unlimited if not positive
     * @param skipAtimeUpdate whether to leave atime unchanged
     * @param version snapshot version to list the directory contents for
     * @return directory entries, order, and new cookie
     */
    @SneakyThrows
    public DirectoryListing readDirectory(AccessSession session, AuthContext auth,
            LayoutOverride override, LogSequenceNumber logPosition, InodeMetadata[] path,
            ByteString cookie, boolean addStat, boolean addXAttrs, boolean addSystemXAttrs,
            int maxSize, boolean skipAtimeUpdate, long version) {
        assert path != null && path.length > 0;
        InodeMetadata dir = path[path.length - 1];
        if (dir.getFileType() != FileType.DIRECTORY) {
            throw new ErrorResponseException(
                    ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_ENOTDIR,
                            "readdir can only be invoked on directories"));
        }
        // Listing needs the access check with value 1 only on the listed directory itself;
        // attribute access for ancestors is checked separately below.
        AclAccessChecker.checkAccess(dir, auth, 1);

        boolean hasAccessToAll = false;
        if (addStat || addXAttrs || addSystemXAttrs) {
            // Computed only when attributes are requested, because only fillDirectoryEntryStat
            // uses it.
            hasAccessToAll = AclAccessChecker.hasAccessToAll(auth, path);
        }

        // For example, maxSize 0 or -5 means no limit; maxSize 10 allows 10 entries, counting "."
        // and "..".
        final int resultSetLimit = maxSize <= 0 ? Integer.MAX_VALUE : maxSize;
        // 1. Prepare cookie
        final byte[] cookieIndex = (cookie == null || cookie.isEmpty()) ? null : cookie.toByteArray();

        final DirectoryListing listing = new DirectoryListing();

        // 2. Add the ".." entry
        if (cookieIndex == null) {
            // The directory with id 1 gets no ".." entry.
            if (dir.getId() != 1L) {
                MRCLOWLEVEL.DirectoryEntry.Builder entryBuilder = MRCLOWLEVEL.DirectoryEntry.newBuilder()
                        .setName(DOT_DOT_NAME);
                if (addStat || addXAttrs || addSystemXAttrs) {
                    InodeMetadata parentInode = session.getFileAt(
                            session.getParentId(dir.getId()), logPosition);
                    AclAccessChecker.fillDirectoryEntryStat(entryBuilder, parentInode, 0L,
                            auth, addStat, addXAttrs, addSystemXAttrs, hasAccessToAll);
                }
                listing.addEntry(entryBuilder.build());
            }
        }

        // 3. Add the "." entry
        if (cookieIndex == null) {
            MRCLOWLEVEL.DirectoryEntry.Builder entryBuilder =
                    MRCLOWLEVEL.DirectoryEntry.newBuilder().setName(DOT_NAME);
            if (addStat || addXAttrs || addSystemXAttrs) {
                AclAccessChecker.fillDirectoryEntryStat(entryBuilder, dir, version, auth, addStat,
                        addXAttrs, addSystemXAttrs, hasAccessToAll);
            }
            listing.addEntry(entryBuilder.build());
        }

        // 4. List the remaining entries, starting at the cookie if one was passed.
        try (EntryCursor cursor = session.getDirectoryEntry(
                dir.getId(), logPosition, cookieIndex, resultSetLimit - listing.entryCount(),
                version)) {

            while (cursor.hasNext()) {
                final DirectoryEntry entry = (DirectoryEntry) cursor.next();

                MRCLOWLEVEL.DirectoryEntry.Builder entryBuilder = MRCLOWLEVEL.DirectoryEntry.newBuilder();

                // The recovery directory under id 1 is hidden from historical reads and from
                // versions other than the current recovery count.
                if (entry.getParentId() == 1L &&
                        (entry.getFileName().equals(PathConstants.LOST_AND_FOUND_NAME))) {
                    if (logPosition != null || version != session.getCurrentSnapshotVersion()) {
                        continue;
                    }
                }

                entryBuilder.setName(entry.getFileName());

                long curVersion = version;
                InodeMetadata entryInode = entry.getMetadata();
                // Missing metadata is logged and the entry is still listed by name, but without
                // attributes.
                if (entryInode == null) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Volume %s has missing metadata for element %s in " +
                                    "parent directory with ID %d.",
                            session.getVolumeUuidBytes().toStringUtf8(),
                            entry.getFileName().toStringUtf8(),
                            dir.getId());
                }
                if (entryInode != null &&
                        entryInode.getId() == 1L) {
                    // An entry whose inode id is 1 and whose parent id is nonzero is treated as a
                    // snapshot root; a snapshot that no longer exists is skipped.
                    if (entry.getParentId() != 0) {
                        // Snapshot directory entry: list it at the snapshot's version.
                        MRCMANAGEMENT.VolumeSnapshot snap = session.getSnapshot(
                                entry.getFileName());
                        if (snap == null) {
                            continue;
                        }

                        curVersion = snap.getVersion();
                        entryBuilder.setSnapshotVersion(curVersion);
                    }
                }

                if (entryInode != null &&
                        (addStat || addXAttrs || addSystemXAttrs)) {
                    AclAccessChecker.fillDirectoryEntryStat(entryBuilder, entry.getMetadata(), curVersion,
                            auth, addStat, addXAttrs, addSystemXAttrs, hasAccessToAll);
                }
                listing.addEntry(entryBuilder.build());
            }

            // An empty cookie in the result tells the caller there is nothing more to read.
            byte[] newCookie = cursor.getLastKey();
            listing.setCookieAndOrder(newCookie != null ? ByteString.copyFrom(newCookie) : ByteString.EMPTY,
                    session.getDbIndex());
        }

        // Reads at a log position never update atime.
        if (logPosition == null && !skipAtimeUpdate) {
            POLICIESDATAMODEL.TimestampUpdatePolicy updatePolicy =
                    policies.resolveTimestampUpdatePolicy(session.getStore(), dir, override);
            long now = Clock.currentTimeSeconds();
            if (EntryLookups.shouldUpdateAtime(dir, now, updatePolicy.getUpdateDirectoryAtimeAfterSeconds())) {
                session.updateAtime(dir, now);
            }
        }

        return listing;
    }
}
