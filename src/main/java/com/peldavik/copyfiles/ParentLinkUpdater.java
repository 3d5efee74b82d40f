package com.peldavik.copyfiles;

import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;

/**
 * Checks access bit 1 on the resolved entry and, since a move unlinks it afterwards, write
 * access (bit 2) on its parent directory.
 */
class ParentLinkUpdater extends PosixPermissionGuard {
    @Override
    public void execute(AuthContext userCreds, InodeMetadata[] diDatas, InodeMetadata resFileDirData) {
        // The entry check always runs first. The parent check is skipped when there are no path
        // entries (null or empty).
        AclAccessChecker.checkAccess(resFileDirData, userCreds, 1);
        if (diDatas != null && diDatas.length > 0) {
            AclAccessChecker.checkAccess(diDatas[diDatas.length - 1], userCreds, 2);
        }
    }
}
