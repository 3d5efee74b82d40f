/*
 * Defines the fixed group grantees that the canned ACLs grant to: URI grantees whose addresses
 * come from StringConstant entries with the shown defaults. It also defines the requesting-user
 * placeholder and the separator that Grantee uses to split and rebuild qualified user and group
 * values.
 */
package com.peldavik.s3.auth;

import com.peldavik.constants.StringConstant;

/** Declaration of the S3 canned groups. */
public class CannedGroups {
    private static final StringConstant ALL_USERS_URI =
            new StringConstant(
                    "peldavik.s3.groups.all_users", "http://acs.amazonaws.com/groups/global/AllUsers");
    private static final StringConstant AUTHENTICATED_USERS_URI =
            new StringConstant(
                    "peldavik.s3.groups.authenticated_users",
                    "http://acs.amazonaws.com/groups/global/AuthenticatedUsers");
    private static final StringConstant LOG_DELIVERY_URI =
            new StringConstant(
                    "peldavik.s3.groups.log_delivery",
                    "http://acs.amazonaws.com/groups/s3/LogDelivery");

    /**
     * These are built during class initialization, so each constant's get() is read once here and
     * the result stays fixed afterwards.
     */
    public static final Grantee ALL_USERS_GRANTEE = new Grantee(GranteeType.URI, ALL_USERS_URI.get());
    public static final Grantee AUTHENTICATED_USERS_GRANTEE =
            new Grantee(GranteeType.URI, AUTHENTICATED_USERS_URI.get());
    public static final Grantee LOG_DELIVERY_GRANTEE =
            new Grantee(GranteeType.URI, LOG_DELIVERY_URI.get());
    public static final Grantee REQUESTING_USER_GRANTEE = new Grantee(GranteeType.REQUESTING_USER);
    public static final String PATH_SEPARATOR = "/";
}
