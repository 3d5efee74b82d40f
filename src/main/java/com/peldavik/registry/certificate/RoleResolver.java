package com.peldavik.registry.certificate;

import com.peldavik.proto.USERDATAMODEL;

import java.util.Collection;

/**
 * Reduces the roles a user is given (by several group mappings, or stored earlier) to the one
 * the user gets: the most privileged, in the order of USERDATAMODEL.UserRole.
 */
public class RoleResolver {

    private RoleResolver() {
    }

    /** @return the most privileged of the roles, null if there are none */
    public static USERDATAMODEL.UserRole resolveRole(Collection<USERDATAMODEL.UserRole> roles) {
        USERDATAMODEL.UserRole result = null;
        for (USERDATAMODEL.UserRole role : roles) {
            // A lower number is more privileged. Nulls are skipped and the first of equal roles is
            // kept. Example: roles numbered 2 and 0 give the one numbered 0.
            if (role != null && (result == null || role.getNumber() < result.getNumber())) {
                result = role;
            }
        }
        return result;
    }
}
