package com.peldavik.s3.acl;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.Principals;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.GlobalTypes.AccessControlList.AccessControlEntry;
import com.peldavik.proto.GlobalTypes.AccessControlList.AceType;
import com.peldavik.s3.acl2.Permission;

/**
 * Builds a native ACL from S3 grants, in the principal form AclUtils.grantMap reads back: group,
 * id and canned-group entries carry the explicit flag 0x40, user entries ("name@qualifier", the
 * name left empty for the requesting user) and the owner@/group@/everyone@ entries do not.
 */
public class AclBuilder {

    /**
     * The flag alone separates group entries from user entries, as both use the "name@qualifier"
     * principal.
     */
    private static final int EXPLICIT_FLAG = 0x40;

    private final ResourceType type;
    private final AccessControlList.Builder acl = AccessControlList.newBuilder();

    AclBuilder(ResourceType type) {
        this.type = type;
    }

    /** The object's owner, when other than the requester, keeps full control by its id. */
    public AclBuilder setOwner(String ownerId) {
        return addIdPermission(ownerId, Permission.FULL_CONTROL);
    }

    public AclBuilder addOwnerPermission(Permission permission) {
        return allow(Principals.OWNER, 0, permission);
    }

    public AclBuilder addOwningGroupPermission(Permission permission) {
        return allow(Principals.GROUP, 0, permission);
    }

    public AclBuilder addOthersPermission(Permission permission) {
        return allow(Principals.EVERYONE, 0, permission);
    }

    public AclBuilder addAllUsersPermission(Permission permission) {
        // The anonymous and authenticated principals are canned groups, so they carry the explicit
        // flag.
        return allow(AclUtils.anonymousPrincipal, EXPLICIT_FLAG, permission);
    }

    public AclBuilder addAuthenticatedUsersPermission(Permission permission) {
        return allow(AclUtils.authenticatedPrincipal, EXPLICIT_FLAG, permission);
    }

    public AclBuilder addIdPermission(String id, Permission permission) {
        return allow(Principals.ID.concat(ByteString.copyFromUtf8(id)), EXPLICIT_FLAG, permission);
    }

    public AclBuilder addUserPermission(String name, String qualifier, Permission permission) {
        // Same principal form as addGroupPermission; flag 0 is what marks it as a user entry.
        return allow(qualified(name, qualifier), 0, permission);
    }

    public AclBuilder addGroupPermission(String name, String qualifier, Permission permission) {
        return allow(qualified(name, qualifier), EXPLICIT_FLAG, permission);
    }

    public AccessControlList build() {
        return acl.build();
    }

    /** The given ACL with this builder's entries appended. */
    public AccessControlList mergeInto(AccessControlList existing) {
        // Entries are appended, not merged: a principal granted again ends up with two entries.
        return existing.toBuilder().addAllEntries(acl.getEntriesList()).build();
    }

    private AclBuilder allow(ByteString principal, int flags, Permission permission) {
        // The permission bits depend on the resource type, so the same Permission may give
        // different bits for a folder and a file.
        acl.addEntries(AccessControlEntry.newBuilder()
                .setType(AceType.ALLOW)
                .setFlags(flags)
                .setPermissions(AclUtils.permissionBits(type, permission))
                .setPrincipalBytes(principal));
        return this;
    }

    private static ByteString qualified(String name, String qualifier) {
        // A null name becomes "", giving "@qualifier", the form for the requesting user.
        return ByteString.copyFromUtf8((name == null ? "" : name) + "@" + qualifier);
    }
}
