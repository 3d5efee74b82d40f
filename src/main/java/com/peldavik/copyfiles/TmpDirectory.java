/*
 * Names and manages a per-task temporary directory directly below the file system root. The name
 * is the configured prefix followed by the task id. createDirectory and deleteDirectory address it
 * by name under root id 1; the callbacks cache the directory's id here and treat not-found replies
 * as described in isNotFound. Static helpers recognise temporary names, either as bare names or as
 * paths from the root.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * The per-task temp directory under root, named from the configured prefix plus the task id, such
 * as ".tmp-peldavik-task-42" for task 42.
 */
public class TmpDirectory {

    public final static StringConstant tmpDirectoryPrefix =
            new StringConstant("maintenance.copy.tmpDirectoryPrefix", ".tmp-peldavik-task-");

    /**
     * Read once when the class loads, so the static checks use the prefix configured at that time.
     */
    private final static ByteString tmpPrefixBytes = ByteString.copyFromUtf8(tmpDirectoryPrefix.get());

    /**
     * Root plus prefix, so that isTmpPathName matches only entries directly below the root.
     */
    private final static ByteString prefixedTmpPrefix = PathConstants.ROOT.concat(tmpPrefixBytes);

    /**
     * Checks a bare name with no leading root.
     */
    public static boolean startsWithTmpPrefix(ByteString name) {
        return name.startsWith(tmpPrefixBytes);
    }

    public static boolean isTmpPathName(ByteString path) {
        // Requires a path starting at the root; this is checked only when assertions are enabled.
        assert path.startsWith(PathConstants.ROOT);
        return path.startsWith(prefixedTmpPrefix);
    }

    /**
     * Built in the constructor; for task 42 with the default prefix it ends in "task-42".
     */
    final ByteString tmpDirName;

    final CopyOperations client;

    // cached mrcFileId of the directory
    private long fileId;

    /**
     * Octal 0700 is 448 in decimal; it is only applied by the second attempt in
     * TmpDirCreateCallback.
     */
    static final IntegerConstant tmpDirectoryMode =
            new IntegerConstant("maintenance.copy.tmpDirectoryMode", 0700);

    //mrcFileId of root
    private static final long rootFileId = 1;

    public TmpDirectory(MaintenanceTask task, CopyOperations client) {
        this.tmpDirName = ByteString.copyFromUtf8(tmpDirectoryPrefix.get() +
                                                  task.getTaskDescriptor().getTaskId());
        this.client = client;
        // -1 marks the id as not known yet; getFileId asserts on it until a create callback sets
        // it.
        this.fileId = -1;
    }

    public String getTmpDirectoryName() {
        return tmpDirName.toStringUtf8();
    }

    public long getFileId() {
        // Ids of 1 or lower are rejected, so the cached id can never be the root's id.
        assert fileId > 1 : "Missing call to createIfNecessary.";

        return fileId;
    }

    public void setFileId(long newFileId) {
        assert newFileId > 1 : "Invalid fileId: " + newFileId;
        this.fileId = newFileId;
    }

    public void createDirectory(Callback callback) {
        client.createDirectory(rootFileId, tmpDirName, new TmpDirCreateCallback(this, callback));
    }

    public void deleteDirectory(Callback callback) {
        client.removeDirectory(rootFileId, tmpDirName, new TmpDirDeleteCallback(this, callback));
    }

    static boolean isNotFound(ErrorResponse error) {
        // Accepts both the ENTITY_NOT_FOUND error type and a POSIX ENOENT errno as meaning the
        // entry does not exist.
        return error.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND ||
                (error.getErrorType() == RPC.ErrorType.ERRNO
                        && error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT);
    }
}
