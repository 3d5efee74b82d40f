package com.peldavik.registry.authentication;

import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;

import java.util.Collection;

/**
 * An accepted login: who logged in, the tenants the user is member and admin of, the user's role
 * (null if none) and the user database that accepted the credentials (null for the default user).
 */
public class AuthResult {
    public final String userName;
    public final Collection<String> memberTenantIds;
    public final Collection<String> adminTenantIds;
    /**
     * May be null. toResponse then leaves the role out of the response.
     */
    public final USERDATAMODEL.UserRole role;
    /**
     * May be null. toResponse then leaves the current user database unset.
     */
    public final USERMGMT.UserDatabase userDatabase;

    public AuthResult(String userName, Collection<String> memberTenantIds, Collection<String> adminTenantIds,
            USERDATAMODEL.UserRole role, USERMGMT.UserDatabase userDatabase) {
        this.userName = userName;
        this.memberTenantIds = memberTenantIds;
        this.adminTenantIds = adminTenantIds;
        this.role = role;
        this.userDatabase = userDatabase;
    }
}
