package com.peldavik.metadata.ops;

import static com.peldavik.rpc.ErrorResponses.errnoError;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC.POSIXErrno;

public class HardLinkCreator
{
    private static final Counter3 idempotentLinkMetric = new Counter3("/metadata/idempotent_link",
            MetricDescription.Unit.NO_UNIT, "Number of idempotent link retries");

    public boolean createHardLink(AccessSession session,
                                  AuthContext authContext, InodeMetadata parentDir,
                                  InodeMetadata inode, ByteString newName,
                                  long changeTimestampS, long version, long ignore,
                                  long rpcRequestId)
            throws ErrorResponseException
    {
        assert parentDir != null;
        assert inode != null;
        assert newName != null;

        // check requirements:
        // PERMISSION for creating a file within the parent-dir
        if (version != 0L || inode.getId() == session.getSnapshotsDirectoryId()) {
            AclAccessChecker.checkSnapshotWritable(2);
        }

        AclAccessChecker.checkAccess(inode, authContext, 2);

        // file entries for specific versions can only be looked up, but not changed
        assert version == 0L;

        // An existing entry under the new name is taken as a retried earlier link: it is counted
        // and reported as false instead of EEXIST.
        InodeMetadata existingFileWithNewName = EntryLookups.getChildEntry
                (session, inode.getId(), newName, version, rpcRequestId);
        if (existingFileWithNewName != null) {
            // assume version conflict with idempotent retry of previous link operation
            idempotentLinkMetric.increment();
            return false;
        }

        // The check is made against parentDir, after the existing-name lookup, so a retry returns
        // false before this error can be raised.
        if (parentDir.getFileType() == FileType.DIRECTORY) {
            String msg = "hard links to directories are not allowed";
            throw new ErrorResponseException(
                    errnoError(POSIXErrno.POSIX_ERROR_EPERM, msg));
        }

        // write the new directory entry under the new name
        session.addHardLinkEntry(parentDir, inode.getId(), newName, rpcRequestId);
        // update parent-directory timestamps
        EntryLookups.updateTimes(parentDir, changeTimestampS);
        // update ctime of source file inode
        session.updateCtimeAndMtime(inode, changeTimestampS);
        return true;
    }

}
