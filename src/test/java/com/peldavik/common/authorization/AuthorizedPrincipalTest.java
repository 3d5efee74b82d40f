/*
 * Checks how AuthorizedPrincipal maps roles and tenant links to permissions, and how
 * CredentialStore2 resolves access keys. The principal helper pairs fixed credentials, with one
 * user and one group, with a user configuration that each test builds. Each test therefore varies
 * only roles and tenant memberships. Tenants are given as ByteStrings that match the tenant id
 * strings in the configuration.
 */
package com.peldavik.common.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL.UserRole;

import org.junit.jupiter.api.Test;

class AuthorizedPrincipalTest {

    private static final ByteString TENANT = ByteString.copyFromUtf8("tenant-a");
    private static final ByteString OTHER_TENANT = ByteString.copyFromUtf8("tenant-b");

    private static AuthorizedPrincipal principal(USERDATAMODEL.UserConfiguration.Builder user) {
        return new AuthorizedPrincipal(
                RPC.UserCredentials.newBuilder().setUsername("alice").addGroups("staff").build(),
                user.setId("alice").build());
    }

    @Test
    void hardwareOperatorMayUpdateDevicesButNotCreateVolumes() {
        AuthorizedPrincipal operator = principal(
                USERDATAMODEL.UserConfiguration.newBuilder().addRole(UserRole.HARDWARE_OPERATOR));

        // Returning without an exception is the pass here, and device updates are checked without
        // a tenant.
        operator.checkPermission(Permission.DEVICE_UPDATE);
        PBRPCException refused = assertThrows(PBRPCException.class,
                () -> operator.checkPermission(Permission.VOLUME_CREATE, TENANT));
        // The refusal is a PBRPCException whose error response carries ACCESS_DENIED.
        assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorResponse().getErrorType());
    }

    @Test
    void readOnlyRolesOnlyRead() {
        AuthorizedPrincipal readOnly = principal(
                USERDATAMODEL.UserConfiguration.newBuilder().addRole(UserRole.FILESYSTEM_ADMIN_READONLY));

        assertTrue(readOnly.hasPermission(Permission.VOLUME_LIST));
        assertFalse(readOnly.hasPermission(Permission.VOLUME_DELETE));
        // The read-only filesystem role grants volume listing but neither volume deletion nor
        // device listing.
        assertFalse(readOnly.hasPermission(Permission.DEVICE_LIST));
    }

    @Test
    void tenantRolesHoldOnlyForTheirTenant() {
        AuthorizedPrincipal admin = principal(USERDATAMODEL.UserConfiguration.newBuilder()
                .addRole(UserRole.UNPRIVILEGED_USER).addAdminOfTenantId("tenant-a"));
        AuthorizedPrincipal member = principal(USERDATAMODEL.UserConfiguration.newBuilder()
                .addRole(UserRole.UNPRIVILEGED_USER).addMemberOfTenantId("tenant-a"));

        assertTrue(admin.hasPermission(Permission.VOLUME_CREATE, TENANT));
        assertFalse(admin.hasPermission(Permission.VOLUME_CREATE, OTHER_TENANT));
        // Admin rights on tenant-a carry neither to another tenant nor to the check made with no
        // tenant at all.
        assertFalse(admin.hasPermission(Permission.VOLUME_CREATE));
        assertTrue(member.hasPermission(Permission.VOLUME_LIST, TENANT));
        // Membership alone allows listing volumes but not creating them.
        assertFalse(member.hasPermission(Permission.VOLUME_CREATE, TENANT));
    }

    @Test
    void delegationCredentialsOnlyForOwnTenant() {
        AuthorizedPrincipal member = principal(USERDATAMODEL.UserConfiguration.newBuilder()
                .addMemberOfTenantId("tenant-a"));

        // A member with no role still gets delegation credentials for its tenant. The user name
        // and groups come from the credentials, and the tenant domain comes from the tenant asked
        // for.
        RPC.UserCredentials credentials = member.getDelegationCredentials(TENANT);
        assertEquals("alice", credentials.getUsername());
        assertEquals("tenant-a", credentials.getTenantDomain());
        assertEquals("staff", credentials.getGroups(0));
        // Another tenant yields null.
        assertNull(member.getDelegationCredentials(OTHER_TENANT));
    }

    @Test
    void keyTurnedManagementOnlyLosesDataCredentials() {
        CredentialStore2 store = new CredentialStore2();
        ByteString key = ByteString.copyFromUtf8("AKALICE");
        USERDATAMODEL.AccessKeyCredentials.Builder accessKey = USERDATAMODEL.AccessKeyCredentials.newBuilder()
                .setAccessKeyIdBytes(key).setSecretAccessKey("s".repeat(40)).setTenantId("tenant-a")
                .setType(USERDATAMODEL.AccessKeyType.GENERAL_ACCESS_KEY);
        USERDATAMODEL.UserConfiguration.Builder user = USERDATAMODEL.UserConfiguration.newBuilder()
                .setId("alice").setPrimaryGroup("staff").addMemberOfTenantId("tenant-a")
                .addAccessKeyCredentials(accessKey);
        store.update(user.build());
        // A general access key resolves to the user's credentials.
        assertEquals("alice", store.getCredentials(key).getUsername());

        // The same builder is changed to a management key and put back at index 0, so the stored
        // user still has one key. Afterwards that key yields no credentials but still finds the
        // user entry.
        store.update(user.setAccessKeyCredentials(0,
                accessKey.setType(USERDATAMODEL.AccessKeyType.MANAGEMENT_ACCESS_KEY)).build());
        assertNull(store.getCredentials(key));
        assertEquals("alice", store.getUserEntry(key).username);
    }
}
