package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

/**
 * Checks on the credentials a request carries on behalf of a user.
 */
public final class DelegationAuthorizer {

    private DelegationAuthorizer() {
    }

    /**
     * Whether the request carries an access key the store knows and that has not expired (else the
     * request is judged by its other credentials).
     */
    public static boolean hasValidAccessKey(CredentialStore store, RpcContext context) {
        RPC.UserCredentials delegation = context.getDelegationCredentials();
        // Without a store, delegation credentials or an access key id, the answer is false, and
        // the request is judged by its other credentials.
        if (store == null || delegation == null || delegation.getAccessKeyId().isEmpty()) {
            return false;
        }
        UserEntry entry = store.getUserEntry(delegation.getAccessKeyId());
        // An unknown key id yields no entry. A known one must also report itself valid.
        return entry != null && entry.isValid();
    }

    /** Refuses an access key for which the store holds no user credentials. */
    public static void verifyAccessKey(ByteString accessKeyId, RPC.UserCredentials credentials)
            throws ErrorResponseException {
        if (credentials == null || credentials.getUsernameBytes().isEmpty()) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EACCES,
                    "Access key %s belongs to no user", accessKeyId.toStringUtf8());
        }
    }

    /** A validity end of 0 (not set) never expires; otherwise it must lie in the future. */
    public static boolean isNotExpired(long validUntilMs) {
        // For example, 0 or any negative value never expires. A value equal to the current time
        // counts as expired.
        return validUntilMs <= 0 || validUntilMs > Clock.currentTimeMillis();
    }
}
