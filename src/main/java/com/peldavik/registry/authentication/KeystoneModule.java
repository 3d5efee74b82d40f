/*
 * Logs users in against Keystone and mirrors each accepted Keystone user into the registry's user
 * store. authenticate has Keystone check the secret, then fetches the user's domain, role names
 * and groups. It maps those names onto registry roles and rewrites the stored user's
 * Keystone-derived fields in one transaction before returning the result. Stored fields that
 * Keystone does not supply, and user sources of other directories, are carried over.
 */
package com.peldavik.registry.authentication;

import com.google.common.base.Strings;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.keystone.KeystoneUser;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.registry.certificate.RoleResolver;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.UserStore2;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Users of the configured Keystone service: the credentials (the Keystone user id and password)
 * are checked by Keystone. The user's role is the most privileged of its Keystone roles on its
 * domain and on the scope project that name a user role; its groups are its Keystone groups, and
 * its domain is the tenant it is a member of (as the S3 proxy takes the domain for the account).
 * The user is stored with this directory as its source, as the LDAP and OIDC modules store theirs.
 */
class KeystoneModule implements AuthModule {

    private final KeystoneClient client;
    private final UserStore2 userStore;

    KeystoneModule(KeystoneClient client, UserStore2 userStore) {
        this.client = client;
        this.userStore = userStore;
    }

    @Override
    public String getConfiguration() {
        return client.getConfiguration();
    }

    @Override
    public String getName() {
        return UserAuthenticator.KEYSTONE_ID;
    }

    @Override
    public String getDirectoryId() {
        return UserAuthenticator.KEYSTONE_ID;
    }

    @Override
    public AuthResult authenticate(USERMGMT.AuthenticateRequest request)
            throws AccessDeniedException, ErrorResponseException {
        String userId = request.getAuthId();
        // The secret is checked before the user's roles and groups are read.
        client.checkCredentials(userId, request.getAuthSecret());
        KeystoneUser keystoneUser;
        Set<String> roleNames = new HashSet<>();
        List<String> groups;
        // IO failures of these lookups become IO_ERROR responses before the transaction starts, so
        // nothing is stored then.
        try {
            // listUsers is keyed by user id; a user that passed the credential check but is not
            // listed is still refused.
            keystoneUser = (KeystoneUser) client.listUsers().get(userId);
            if (keystoneUser == null) {
                throw new AccessDeniedException("Keystone user " + userId + " not found in a Keystone domain");
            }
            roleNames.addAll(client.getDomainUserRoles(userId, keystoneUser.domainId));
            if (client.hasScopeProject()) {
                roleNames.addAll(client.getScopeProjectRoles(userId));
            }
            groups = client.listUserGroups(userId);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
        }
        Set<USERDATAMODEL.UserRole> roles = new HashSet<>();
        // Keystone role names are matched against the registry role constant names ignoring case,
        // e.g. "super_user" maps to SUPER_USER; names with no matching constant are dropped.
        for (USERDATAMODEL.UserRole candidate : USERDATAMODEL.UserRole.values()) {
            for (String roleName : roleNames) {
                if (candidate.name().equalsIgnoreCase(roleName)) {
                    roles.add(candidate);
                }
            }
        }
        USERDATAMODEL.UserRole role = RoleResolver.resolveRole(roles);

        try (DatabaseTransaction tx = userStore.beginTransaction()) {
            USERDATAMODEL.UserConfiguration stored = userStore.getUser(userId, tx);
            // For a known user the fields Keystone supplies are cleared and refilled below, so a
            // role or group removed in Keystone is removed here too. The primary group and admin
            // tenants are cleared and not set again, so the result's admin list is empty.
            USERDATAMODEL.UserConfiguration.Builder user = stored == null
                    ? USERDATAMODEL.UserConfiguration.newBuilder().setId(userId)
                    : stored.toBuilder().clearEmail().clearRole().clearPrimaryGroup().clearGroup()
                            .clearAdminOfTenantId().clearMemberOfTenantId().clearUserSource();
            long now = Clock.currentTimeMillis();
            // This directory's source entry is rebuilt with the current time and placed first; the
            // loop below copies only sources of other directories, so the old entry is not
            // duplicated.
            user.setLastLoginDirectoryId(getDirectoryId()).setLastLoginTimestampMs(now)
                    .addUserSource(USERDATAMODEL.UserSource.newBuilder()
                            .setDirectoryType(USERDATAMODEL.UserSource.DirectoryType.KEYSTONE)
                            .setDirectoryId(getDirectoryId()).setUserId(userId)
                            .setLastUpdateTimestampMillis(now));
            if (stored != null) {
                for (USERDATAMODEL.UserSource source : stored.getUserSourceList()) {
                    if (!source.getDirectoryId().equals(getDirectoryId())) {
                        user.addUserSource(source);
                    }
                }
            }
            if (role != null) {
                user.addRole(role);
            }
            // The Keystone domain becomes the one tenant the user is a member of.
            user.addMemberOfTenantId(keystoneUser.domainId).addAllGroup(groups);
            // Without an email in Keystone, the stored email stays cleared.
            if (!Strings.isNullOrEmpty(keystoneUser.email)) {
                user.setEmail(keystoneUser.email);
            }
            USERDATAMODEL.UserConfiguration built = user.build();
            userStore.putUser(userId, built, tx);
            tx.commit();
            return new AuthResult(userId, built.getMemberOfTenantIdList(), built.getAdminOfTenantIdList(), role,
                    USERMGMT.UserDatabase.KEYSTONE);
        }
    }
}
