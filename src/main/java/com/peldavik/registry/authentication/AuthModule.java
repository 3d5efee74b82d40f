package com.peldavik.registry.authentication;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.USERMGMT;

/**
 * One way users log in (the built-in user database, an LDAP directory, an OIDC provider).
 */
public interface AuthModule {

    /** The module's settings, for the status output. */
    String getConfiguration();

    /** The name a login qualifies the directory with. */
    String getName();

    /**
     * The id that the modules shown store as the user's last login directory, and as the directory
     * of a Keystone user source.
     */
    String getDirectoryId();

    /** Checks the credentials; fails with AccessDeniedException when they are not accepted. */
    AuthResult authenticate(USERMGMT.AuthenticateRequest request)
            throws AccessDeniedException, ErrorResponseException;
}
