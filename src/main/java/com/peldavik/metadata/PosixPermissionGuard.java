/*
 * Turns permission checks into boolean answers: an ERRNO error with EACCES becomes false, while
 * any other error is rethrown. tryAccess first requires access to every given inode, then checks
 * the last one with mask 0x01. tryExecute runs the subclass's execute and maps its errors the same
 * way.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.proto.RPC;

public abstract class PosixPermissionGuard {
    public boolean tryAccess(AuthContext ctx, InodeMetadata... metadata) throws ErrorResponseException {
        if (!AclAccessChecker.hasAccessToAll(ctx, metadata)) {
            return false;
        }
        try {
            // metadata must be non-empty: indexing length - 1 on an empty array throws
            // ArrayIndexOutOfBoundsException if this line is reached.
            AclAccessChecker.checkAccess(metadata[metadata.length - 1], ctx, 0x01);
            return true;
        } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown first, so the cast below only sees checked ones.
            throw e;
        } catch (Exception e) {
            // checkAccess throws its ErrorResponseException undeclared (@SneakyThrows)
            ErrorResponseException exc = (ErrorResponseException) e;
            // Only ERRNO with EACCES means no access; any other error type or errno is rethrown.
            if (exc.getErrorType() == RPC.ErrorType.ERRNO && exc.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EACCES) { 
                return false;
            } else {
                throw exc;
            }
        }
    }
    
    public boolean tryExecute(AuthContext ctx, InodeMetadata[] checks, InodeMetadata metadata) throws ErrorResponseException {
        try {
            execute(ctx, checks, metadata);
            return true;
        } catch (ErrorResponseException exc) {
            if (exc.getErrorType() == RPC.ErrorType.ERRNO && exc.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EACCES) { 
                return false;
            } else {
                throw exc;
            }
        }
    }
    
    /**
     * Subclasses signal denial by throwing an ERRNO EACCES ErrorResponseException; other errors
     * reach tryExecute's caller.
     */
    abstract public void execute(AuthContext ctx, InodeMetadata[] checks, InodeMetadata metadata) throws ErrorResponseException;
}
