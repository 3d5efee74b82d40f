package com.peldavik.s3.auth;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.peldavik.s3.acl2.Permission;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

/** Canned ACLs */
public enum CannedAcl {
    /**
     * Constructor arguments are the wire name followed by grantee sets for FULL_CONTROL, READ,
     * WRITE, READ_ACP and WRITE_ACP; null means nobody holds that permission.
     */
    PRIVATE(
            "private",
            ImmutableSet.of(CannedGroups.REQUESTING_USER_GRANTEE),
            null,
            null,
            null,
            null),

    PUBLIC_READ(
            "public-read", null, ImmutableSet.of(CannedGroups.ALL_USERS_GRANTEE), null, null, null),

    PUBLIC_READ_WRITE(
            "public-read-write",
            null,
            ImmutableSet.of(CannedGroups.ALL_USERS_GRANTEE),
            ImmutableSet.of(CannedGroups.ALL_USERS_GRANTEE),
            null,
            null),

    AUTHENTICATED_READ(
            "authenticated-read",
            null,
            ImmutableSet.of(CannedGroups.AUTHENTICATED_USERS_GRANTEE),
            null,
            null,
            null),

    /**
     * Grants nothing by itself; anything the bucket owner gets has to be added by the caller.
     */
    BUCKET_OWNER_READ("bucket-owner-read", null, null, null, null, null),

    BUCKET_OWNER_FULL_CONTROL("bucket-owner-full-control", null, null, null, null, null),

    LOG_DELIVERY_WRITE(
            "log-delivery-write",
            null,
            null,
            ImmutableSet.of(CannedGroups.LOG_DELIVERY_GRANTEE),
            ImmutableSet.of(CannedGroups.LOG_DELIVERY_GRANTEE),
            null);

    private final String value;
    /**
     * Stored sets may contain REQUESTING_USER_GRANTEE and are shared by every request, so they are
     * only read, never handed out.
     */
    private final EnumMap grantsByPermission;

    CannedAcl(
            final String value,
            final Set fullControl,
            final Set read,
            final Set write,
            final Set readAcp,
            final Set writeAcp) {
        this.value = value;
        this.grantsByPermission = Maps.newEnumMap(Permission.class);
        grantsByPermission.put(Permission.FULL_CONTROL, fullControl);
        grantsByPermission.put(Permission.READ, read);
        grantsByPermission.put(Permission.WRITE, write);
        grantsByPermission.put(Permission.READ_ACP, readAcp);
        grantsByPermission.put(Permission.WRITE_ACP, writeAcp);
    }

    /**
     * Returns a map mapping {@link com.peldavik.s3.acl2.Permission} to the corresponding grantees.
     *
     * @param requestingAccount the account that replaces the requesting user grantee.
     * @return a map with grantees for each Permission. Permissions without grantees have null
     *     mapped to them.
     */
    public EnumMap getAllGrants(String requestingAccount) {
        EnumMap map = Maps.newEnumMap(Permission.class);
        for (Permission permission : Permission.values()) {
            map.put(permission, getGrants(permission, requestingAccount));
        }
        return map;
    }

    /**
     * Returns the {@link Grantee}s for the given Permission, null if there is no {@link Grantee}
     * that has this {@link Permission}.
     *
     * @param requestingAccount the account that replaces the requesting user grantee.
     * @return a set of grantees for the given permission, or null if there is none.
     */
    public Set getGrants(Permission permission, String requestingAccount) {
        if (grantsByPermission.get(permission) == null) return null;
        // Create a new set because we may not modify grantsByPermission.
        Set grantees = new HashSet(((Set) grantsByPermission.get(permission)).size());
        for (Grantee grantee : (Set<Grantee>) grantsByPermission.get(permission)) {
            // The placeholder becomes an ID grantee holding the given account, so the result
            // differs for each caller.
            if (grantee.getType() == GranteeType.REQUESTING_USER)
                grantees.add(new Grantee(GranteeType.ID, requestingAccount));
            else grantees.add(grantee);
        }
        return grantees;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Matches ignoring case and returns null for an unknown or null string.
     */
    public static CannedAcl fromString(final String str) {
        for (final CannedAcl acl : CannedAcl.values()) {
            if (acl.value.equalsIgnoreCase(str)) {
                return acl;
            }
        }
        return null;
    }
}
