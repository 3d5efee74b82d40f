package com.peldavik.common.authorization;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.rpc.RpcContext;

import lombok.SneakyThrows;

/**
 * Authorizes the user a request is sent for: the user credentials the request carries (set by the
 * web console, the API or a client acting for the user), with the roles and tenants of the user's
 * configuration from the credential store. Requests without user credentials come from services.
 */
public class AccessControl {

    /** Unset until the service has one; a user without configuration gets no permission. */
    private volatile CredentialStore authorizationManager;

    public void setAuthorizationManager(CredentialStore authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    /** Whether the request carries the credentials of a user. */
    public boolean isUserRequest(RpcContext context) {
        RPC.UserCredentials credentials = context.getDelegationCredentials();
        // Credentials with an empty user name count as a service request.
        return credentials != null && !credentials.getUsernameBytes().isEmpty();
    }

    /** The user of the request; throws ACCESS_DENIED when the request carries no user credentials. */
    @SneakyThrows
    public AuthorizedPrincipal authorize(RpcContext context) {
        // The credentials are checked before the store is looked up. @SneakyThrows lets the
        // PBRPCException out without a throws clause.
        if (!isUserRequest(context)) {
            throw new PBRPCException(RPC.ErrorType.ACCESS_DENIED,
                    "Request from " + context.getClientIdentity() + " carries no user credentials");
        }
        RPC.UserCredentials credentials = context.getDelegationCredentials();
        // Read once into a local, so a concurrent setAuthorizationManager cannot change the store
        // between the null check and its use.
        CredentialStore store = authorizationManager;
        USERDATAMODEL.UserConfiguration user =
                store == null ? null : store.getUserConfiguration(credentials.getUsernameBytes());
        // user is null when no store is set or the user has no configuration.
        return new AuthorizedPrincipal(credentials, user);
    }
}
