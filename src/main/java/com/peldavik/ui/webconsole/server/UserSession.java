package com.peldavik.ui.webconsole.server;

import com.peldavik.api.ManagementSession;
import com.peldavik.proto.RPC;

/**
 * The web console session of a logged-in user, kept in the HTTP session as "usersession": who the
 * user is and the management session the servlets call for them.
 */
public class UserSession {

    private final AuthenticatedUser authenticatedUser;
    private final ManagementSession mgmtSession;

    /**
     * Neither argument is checked; the servlets call both without a null test.
     */
    public UserSession(AuthenticatedUser authenticatedUser, ManagementSession mgmtSession) {
        this.authenticatedUser = authenticatedUser;
        this.mgmtSession = mgmtSession;
    }

    public AuthenticatedUser getAuthenticatedUser() {
        return authenticatedUser;
    }

    public ManagementSession getMgmtSession() {
        return mgmtSession;
    }

    /** A user the web console authenticated: the credentials the user's management calls carry. */
    public static class AuthenticatedUser {
        /**
         * These are the credentials RpcControl.withDelegation receives for every management call
         * made for this user.
         */
        private final RPC.UserCredentials userCredentials;

        public AuthenticatedUser(RPC.UserCredentials userCredentials) {
            this.userCredentials = userCredentials;
        }

        public RPC.UserCredentials getUserCredentials() {
            return userCredentials;
        }
    }
}
