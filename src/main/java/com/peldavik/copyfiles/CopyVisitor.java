/*
 * Permission guard held in FileLister's copyVisitor field: it ignores the parent entries and
 * checks only the resolved entry against the credentials, passing 1 to AclAccessChecker.
 */
package com.peldavik.copyfiles;

import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;

/**
 * Checks access bit 1 on the resolved entry.
 */
class CopyVisitor extends PosixPermissionGuard {
    @Override
    public void execute(AuthContext userCreds, InodeMetadata[] diDatas, InodeMetadata resFileDirData) {
        AclAccessChecker.checkAccess(resFileDirData, userCreds, 1);
    }
}
