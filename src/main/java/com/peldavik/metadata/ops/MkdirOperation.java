package com.peldavik.metadata.ops;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;
import lombok.SneakyThrows;

/** Creates a directory under a parent with idempotent retry semantics. */
public class MkdirOperation {
    /**
     * Counts only requests answered from an entry that an earlier try of the same request id
     * created; fresh creations are not counted.
     */
    private static final Counter MKDIR_RETRY_COUNTER = new Counter(
            "/metadata/idempotent_mkdir",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of idempotent mdkir retries");

    private final FileLayoutFactory policies;

    /**
     * @param policies yields file layouts for new directories
     */
    public MkdirOperation(FileLayoutFactory policies) {
        this.policies = policies;
    }

    /**
     * Creates a directory and returns its entry result, or the matching entry (idempotent).
     *
     * @param session DB layer
     * @param auth current user
     * @param parent parent directory metadata
     * @param name name of the new directory within the parent
     * @param mode mode of the new directory
     * @param umask umask of the client creating the directory
     * @param tmp whether to create a temporary directory
     * @param version version of the directory to modify
     * @param earlyCheckFileId not used
     * @param updateParentTimes whether to update the parent's timestamps
     * @param rpcRequestId id for idempotence detection
     * @return entry result with the created or matched directory and updated stats
     */
    @SneakyThrows
    public EntryResult createDirectory(AccessSession session, AuthContext auth,
            InodeMetadata parent, ByteString name, int mode, int umask,
            boolean tmp, long version, long earlyCheckFileId, boolean updateParentTimes,
            long rpcRequestId) {
        assert parent != null;
        assert name != null;

        // An empty name is rejected before any lookup, so no entry can be keyed by an empty name
        // under the parent.
        if (name.isEmpty()) {
            throw new ErrorResponseException(
                    ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                            "Name is empty"));
        }
        if (parent.getFileType() != FileType.DIRECTORY) {
            throw new ErrorResponseException(
                    ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_ENOTDIR,
                            "Parent is not a directory"));
        }
        // A nonzero version, or a parent whose id equals the session's dirty version, must pass
        // the snapshot write check before the regular access check runs.
        if (version != 0 || parent.getId() == session.getSnapshotsDirectoryId()) {
            AclAccessChecker.checkSnapshotWritable(4);
        }
        AclAccessChecker.checkAccess(parent, auth, 4);

        // From here on only the live tree is written; a nonzero version reaching this point breaks
        // that rule under assertions.
        assert version == 0;
        // A retry of the same request finds the directory it created before.
        InodeMetadata file = EntryLookups.getExclusiveEntry(session, parent.getId(), name, version,
                rpcRequestId);
        // A match here is a retry: the stored directory is returned with existing set to true, and
        // mode, group and layout are not recomputed.
        if (file != null) {
            MRCLOWLEVEL.Stat stat = AclAccessChecker.getStat(file, auth);
            MKDIR_RETRY_COUNTER.increment();
            return new EntryResult(file, stat, true, session.getDbIndex());
        }
        // The mode is validated only for new creations, so a retry returns its entry even if this
        // mode would now be refused.
        EntryLookups.checkCreateMode(FileType.DIRECTORY, mode, name);

        // New subdirectories of a setgid directory inherit its group and the setgid bit.
        ByteString group;
        // For example, parent mode 0x4ED has 0x400 set, so the new directory takes the parent's
        // group and mode gains 0x400.
        if ((parent.getMode() & 0x400) != 0) {
            group = parent.getGroup();
            mode |= 0x400;
        } else {
            group = auth.getPrimaryGroup();
        }
        long now = Clock.currentTimeSeconds();
        // The session's current version doubles as the new inode id; ids 0 and 1 are never handed
        // out here.
        long id = session.createInodeId();

        assert id > 1 : "invalid file ID: " + id;

        GlobalTypes.AccessControlList acl =
                AclAccessChecker.deriveAcl(parent, mode, FileType.DIRECTORY);
        // Mode bits are recomputed from the derived ACL and the umask, so the final mode can
        // differ from the requested one even after the setgid bit is added.
        mode = AclAccessChecker.computeModeBits(acl, mode, umask);

        InodeMetadata dir = InodeMetadata.newDirectory(session.getTenantId(),
                session.getVolumeUuidBytes(), parent.getId(),
                name, id, now, auth.getUsername(), group, mode, 0L, acl);
        if (tmp) {
            dir.markTmpFileOrDirectory();
        }
        // Recording the request id is what lets a later getExclusiveEntry call with the same id
        // return this directory instead of EEXIST.
        dir.setCreatedByRpcRequestId(rpcRequestId);
        dir.setFileLayout(policies.createDirectoryLayout(session.getStore(), dir).getFileLayout());
        session.logCreateDirectory(dir);
        // The parent's times are touched only when the caller asks, and they use the same
        // timestamp as the new directory.
        if (updateParentTimes) {
            session.updateCtimeAndMtime(parent, now);
        }

        MRCLOWLEVEL.Stat stat = AclAccessChecker.getStat(dir, auth);

        return new EntryResult(dir, stat, false, session.getDbIndex());
    }
}
