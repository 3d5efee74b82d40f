package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * An authenticated user of one request, with the roles and tenants of the user's configuration.
 * Permissions come from the roles (cluster-wide) and from being admin or member of a tenant (for
 * that tenant only). A refused check throws ACCESS_DENIED to the RPC caller.
 */
public class AuthorizedPrincipal implements ActingPrincipal {

    private final ByteString userName;
    private final ByteString tenantId;
    private final List<ByteString> groups;
    private final Set<USERDATAMODEL.UserRole> roles;
    private final List<ByteString> tenantAdminIds;
    private final List<ByteString> tenantMemberIds;

    /**
     * @param credentials the request's user credentials (name, groups, tenant)
     * @param user        the user's configuration (roles and tenants), null for an unknown user
     */
    public AuthorizedPrincipal(RPC.UserCredentials credentials, USERDATAMODEL.UserConfiguration user) {
        this.userName = credentials.getUsernameBytes();
        this.tenantId = credentials.getTenantDomainBytes();
        // The lists are the principal's own. The getters hand out only read-only views of them.
        this.groups = new ArrayList<ByteString>(credentials.getGroupsList().asByteStringList());
        this.roles = EnumSet.noneOf(USERDATAMODEL.UserRole.class);
        this.tenantAdminIds = new ArrayList<ByteString>();
        this.tenantMemberIds = new ArrayList<ByteString>();
        // An unknown user keeps no roles and no tenants, so every permission check fails and no
        // delegation credentials are issued.
        if (user != null) {
            roles.addAll(user.getRoleList());
            tenantAdminIds.addAll(user.getAdminOfTenantIdList().asByteStringList());
            tenantMemberIds.addAll(user.getMemberOfTenantIdList().asByteStringList());
        }
    }

    /** Whether one of the user's roles grants the permission cluster-wide. */
    public boolean hasPermission(Permission permission) {
        for (USERDATAMODEL.UserRole role : roles) {
            if (permission.isGrantedTo(role)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user has the permission cluster-wide or as admin or member of the tenant. */
    public boolean hasPermission(Permission permission, ByteString tenantId) {
        // Roles are checked first, so a cluster-wide grant holds even without a tenant id.
        if (hasPermission(permission)) {
            return true;
        }
        // Without a tenant, only roles count.
        if (tenantId == null || tenantId.isEmpty()) {
            return false;
        }
        if (permission.isGrantedToTenantAdmin() && tenantAdminIds.contains(tenantId)) {
            return true;
        }
        // Admins of a tenant also pass the member check. For example, VOLUME_LIST (MEMBER) is
        // granted to both the members and the admins of that tenant.
        return permission.isGrantedToTenantMember()
                && (tenantMemberIds.contains(tenantId) || tenantAdminIds.contains(tenantId));
    }

    /**
     * This lets the checked PBRPCException reach the RPC caller without a throws clause.
     */
    @SneakyThrows
    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new PBRPCException(RPC.ErrorType.ACCESS_DENIED,
                    "User " + userName.toStringUtf8() + " does not have permission " + permission);
        }
    }

    @SneakyThrows
    public void checkPermission(Permission permission, ByteString tenantId) {
        if (!hasPermission(permission, tenantId)) {
            throw new PBRPCException(RPC.ErrorType.ACCESS_DENIED,
                    "User " + userName.toStringUtf8() + " does not have permission " + permission
                            + " for tenant " + (tenantId == null ? "" : tenantId.toStringUtf8()));
        }
    }

    /**
     * Credentials to act as this user in the tenant, or null if the user is neither admin nor
     * member of it.
     */
    public RPC.UserCredentials getDelegationCredentials(ByteString tenantId) {
        // Only tenant membership counts here, not roles. A super user who is neither admin nor
        // member of the tenant gets null.
        if (!tenantAdminIds.contains(tenantId) && !tenantMemberIds.contains(tenantId)) {
            return null;
        }
        // The credentials carry name, groups and tenant, but no roles.
        return RPC.UserCredentials.newBuilder()
                .setUsernameBytes(userName)
                .addAllGroups(toStrings(groups))
                .setTenantDomainBytes(tenantId)
                .build();
    }

    private static List<String> toStrings(List<ByteString> values) {
        List<String> strings = new ArrayList<String>(values.size());
        for (ByteString value : values) {
            strings.add(value.toStringUtf8());
        }
        return strings;
    }

    /**
     * False when the credentials carried no user name.
     */
    public boolean isValid() {
        return !userName.isEmpty();
    }

    public ByteString getUserNameBytes() {
        return userName;
    }

    /** The user name without a "@domain" suffix. */
    @Override
    public ByteString getShortPrincipalName() {
        String name = userName.toStringUtf8();
        // The name is cut at the first '@', e.g. "user@domain" becomes "user".
        int at = name.indexOf('@');
        return at < 0 ? userName : ByteString.copyFromUtf8(name.substring(0, at));
    }

    public ByteString getTenantId() {
        return tenantId;
    }

    public List<ByteString> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    public Set<USERDATAMODEL.UserRole> getRoles() {
        return Collections.unmodifiableSet(roles);
    }

    public List<ByteString> getTenantAdminIds() {
        return Collections.unmodifiableList(tenantAdminIds);
    }

    public List<ByteString> getTenantMemberIds() {
        return Collections.unmodifiableList(tenantMemberIds);
    }

    @Override
    public String toString() {
        return userName.toStringUtf8() + " " + roles;
    }
}
