package com.peldavik.copyfiles;

import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;

/**
 * Checks write access (bit 2) on the parent directory of the resolved entry only: the entry is
 * unlinked there, its own data is not read.
 */
class LastParentLinkUpdater extends PosixPermissionGuard {
    @Override
    public void execute(AuthContext userCreds, InodeMetadata[] diDatas, InodeMetadata resFileDirData) {
        // With null or empty path entries nothing is checked at all. The last entry is the parent
        // that loses the link.
        if (diDatas != null && diDatas.length > 0) {
            AclAccessChecker.checkAccess(diDatas[diDatas.length - 1], userCreds, 2);
        }
    }
}
