/*
 * Serves the user-management RPCs: logins and configuration tests go to the user authenticator and
 * come back through toResponse, while the user and access-key calls read and change the user
 * store. Each changing call reads, checks and writes one user inside a single transaction and
 * commits before it responds. getExisting turns a missing user into ENTITY_NOT_FOUND. Every user
 * returned has its password hash cleared; the stored hash is made by DatabaseModule.
 */
package com.peldavik.registry.authentication;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceSkeleton;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.UserStore2;
import com.peldavik.rpc.RpcContext;

import static com.peldavik.rpc.ErrorResponses.checkArgument;

import java.security.SecureRandom;

import lombok.SneakyThrows;

/**
 * The registry's USERMGMT service: logins checked by the user authenticator, the users of the
 * registry's user database (a user's password is stored as its hash, and handed out by none).
 */
public class UserService extends USERMGMTServiceSkeleton {

    /**
     * Shared by all calls to randomKey for the key ids and secrets.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UserAuthenticator authenticator;
    private final UserStore2 users;

    public UserService(UserAuthenticator authenticator, UserStore2 users) {
        this.authenticator = authenticator;
        this.users = users;
    }

    @Override
    public void authenticate(USERMGMT.AuthenticateRequest request, RpcContext ctx) {
        ctx.sendResponse(toResponse(authenticator.authenticate(request)), null);
    }

    @Override
    public void createUser(USERMGMT.CreateUserRequest request, RpcContext ctx) throws ErrorResponseException {
        // An empty name fails the call before anything is read or written.
        checkArgument(!request.getUserName().isEmpty(), "User name must not be empty");
        USERDATAMODEL.UserConfiguration.Builder user = USERDATAMODEL.UserConfiguration.newBuilder()
                .setId(request.getUserName())
                .setEmail(request.getEmail())
                .addAllAdminOfTenantId(request.getAdminOfTenantIdList())
                .addAllMemberOfTenantId(request.getMemberOfTenantIdList())
                .addAllGroup(request.getMemberOfGroupList())
                .setPrimaryGroup(request.getPrimaryGroup());
        if (request.hasRole()) {
            user.addRole(request.getRole());
        }
        // Without a password, no hash is stored.
        if (!request.getPassword().isEmpty()) {
            user.setPasswordHash(DatabaseModule.hashPassword(request.getPassword()));
        }
        try (DatabaseTransaction transaction = users.beginTransaction()) {
            // An existing user is refused with ENTITY_EXISTS_ALREADY rather than overwritten; the
            // check and the write share one transaction.
            if (users.getUser(request.getUserName(), transaction) != null) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY,
                        "User %s exists already", request.getUserName());
            }
            users.putUser(request.getUserName(), user.build(), transaction);
            transaction.commit();
        }
        // build() above made the stored copy, so clearing the hash on the builder only strips it
        // from the response.
        ctx.sendResponse(USERMGMT.CreateUserResponse.newBuilder()
                .setUserConfiguration(user.clearPasswordHash()).build(), null);
    }

    /** Only the fields the request sets change; delete_roles drops the roles. */
    @Override
    public void updateUser(USERMGMT.UpdateUserRequest request, RpcContext ctx) throws ErrorResponseException {
        USERDATAMODEL.UserConfiguration.Builder user;
        try (DatabaseTransaction transaction = users.beginTransaction()) {
            // A missing user fails with ENTITY_NOT_FOUND before any field changes.
            user = getExisting(request.getUserName(), transaction).toBuilder();
            if (request.hasPassword()) {
                // A new salt is drawn, so even an unchanged password gets a new stored hash.
                user.setPasswordHash(DatabaseModule.hashPassword(request.getPassword()));
            }
            if (request.hasEmail()) {
                user.setEmail(request.getEmail());
            }
            // Runs before the role check, so a request with both delete_roles and a role ends with
            // just that role.
            if (request.getDeleteRoles()) {
                user.clearRole();
            }
            if (request.hasRole()) {
                user.clearRole().addRole(request.getRole());
            }
            // Lists replace the stored ones only when non-empty, so an empty list leaves them as
            // they are; this path cannot clear them.
            if (request.getAdminOfTenantIdCount() > 0) {
                user.clearAdminOfTenantId().addAllAdminOfTenantId(request.getAdminOfTenantIdList());
            }
            if (request.getMemberOfTenantIdCount() > 0) {
                user.clearMemberOfTenantId().addAllMemberOfTenantId(request.getMemberOfTenantIdList());
            }
            if (request.getMemberOfGroupCount() > 0) {
                user.clearGroup().addAllGroup(request.getMemberOfGroupList());
            }
            if (request.hasPrimaryGroup()) {
                user.setPrimaryGroup(request.getPrimaryGroup());
            }
            users.putUser(request.getUserName(), user.build(), transaction);
            transaction.commit();
        }
        // As in createUser, the hash is cleared only in the response.
        ctx.sendResponse(USERMGMT.UpdateUserResponse.newBuilder()
                .setUserConfiguration(user.clearPasswordHash()).build(), null);
    }

    @Override
    public void deleteUser(USERMGMT.DeleteUserRequest request, RpcContext ctx) throws ErrorResponseException {
        try (DatabaseTransaction transaction = users.beginTransaction()) {
            // Fails with ENTITY_NOT_FOUND for an unknown user; otherwise null is written under the
            // name in the same transaction.
            getExisting(request.getUserName(), transaction);
            users.putUser(request.getUserName(), null, transaction);
            transaction.commit();
        }
        ctx.sendResponse(USERMGMT.DeleteUserResponse.getDefaultInstance(), null);
    }

    /** All users when the request names none; unknown names are left out. */
    @Override
    public void getUsers(USERMGMT.GetUsersRequest request, RpcContext ctx) {
        USERMGMT.GetUsersResponse.Builder response = USERMGMT.GetUsersResponse.newBuilder();
        // With ids given, this branch is skipped and the loop below returns only the ids found;
        // with none, the loop has nothing to do.
        if (request.getUserIdCount() == 0) {
            for (USERDATAMODEL.UserConfiguration user : users.listUsers()) {
                response.addUserConfiguration(user.toBuilder().clearPasswordHash());
            }
        }
        for (String userId : request.getUserIdList()) {
            // Read without a transaction, one user at a time.
            USERDATAMODEL.UserConfiguration user = users.getUser(userId);
            if (user != null) {
                response.addUserConfiguration(user.toBuilder().clearPasswordHash());
            }
        }
        ctx.sendResponse(response.build(), null);
    }

    @Override
    @SneakyThrows(AccessDeniedException.class)
    public void testConfigurationWithUser(USERMGMT.TestConfigurationWithUserRequest request, RpcContext ctx) {
        ctx.sendResponse(toResponse(authenticator.testConfiguration(request)), null);
    }

    @Override
    public void createAccessKeyCredentials(USERMGMT.CreateAccessKeyCredentialsRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // an access key id and secret as S3 clients take them: 20 and 40 characters
        USERDATAMODEL.AccessKeyCredentials.Builder credentials = USERDATAMODEL.AccessKeyCredentials.newBuilder()
                .setAccessKeyId(randomKey("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 20))
                .setSecretAccessKey(randomKey("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40))
                .setType(request.hasType() ? request.getType() : USERDATAMODEL.AccessKeyType.GENERAL_ACCESS_KEY);
        // Tenant and expiry are copied only when the request sets them, and the type defaults to
        // GENERAL_ACCESS_KEY.
        if (request.hasTenantId()) {
            credentials.setTenantId(request.getTenantId());
        }
        if (request.hasValidUntilTimestampMs()) {
            credentials.setValidUntilTimestampMs(request.getValidUntilTimestampMs());
        }
        try (DatabaseTransaction transaction = users.beginTransaction()) {
            // The key is generated before the user is checked; for an unknown user the call fails
            // and nothing is stored.
            USERDATAMODEL.UserConfiguration user = getExisting(request.getUserId(), transaction);
            users.putUser(request.getUserId(), user.toBuilder().addAccessKeyCredentials(credentials).build(), transaction);
            transaction.commit();
        }
        // The response carries the generated secret in full.
        ctx.sendResponse(USERMGMT.CreateAccessKeyCredentialsResponse.newBuilder()
                .setAccessKeyCredentials(credentials).build(), null);
    }

    private static String randomKey(String alphabet, int length) {
        // Each character is drawn uniformly from the alphabet: the 36-character id alphabet gives
        // 36^20 possible ids, and the 64-character secret alphabet gives 64^40 secrets.
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return key.toString();
    }

    @Override
    public void deleteAccessKeyCredentials(USERMGMT.DeleteAccessKeyCredentialsRequest request, RpcContext ctx)
            throws ErrorResponseException {
        try (DatabaseTransaction transaction = users.beginTransaction()) {
            USERDATAMODEL.UserConfiguration user = getExisting(request.getUserId(), transaction);
            // The list is rebuilt without any entry whose id equals the requested one, so all
            // duplicates of that id go.
            USERDATAMODEL.UserConfiguration.Builder changed = user.toBuilder().clearAccessKeyCredentials();
            for (USERDATAMODEL.AccessKeyCredentials credentials : user.getAccessKeyCredentialsList()) {
                if (!credentials.getAccessKeyId().equals(request.getAccessKeyId())) {
                    changed.addAccessKeyCredentials(credentials);
                }
            }
            // An unchanged count means no entry matched; the user is then left unwritten.
            if (changed.getAccessKeyCredentialsCount() == user.getAccessKeyCredentialsCount()) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Access key %s not found",
                        request.getAccessKeyId());
            }
            users.putUser(request.getUserId(), changed.build(), transaction);
            transaction.commit();
        }
        ctx.sendResponse(USERMGMT.DeleteAccessKeyCredentialsResponse.getDefaultInstance(), null);
    }

    @Override
    public void importAccessKeyCredentials(USERMGMT.ImportAccessKeyCredentialsRequest request, RpcContext ctx) {
        ctx.sendResponse(USERMGMT.ImportAccessKeyCredentialsResponse.getDefaultInstance(), null);
    }

    private USERDATAMODEL.UserConfiguration getExisting(String userName, DatabaseTransaction transaction)
            throws ErrorResponseException {
        USERDATAMODEL.UserConfiguration user = users.getUser(userName, transaction);
        if (user == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "User %s not found", userName);
        }
        return user;
    }

    /**
     * Role and user database are left unset when null, as AuthResult allows for both.
     */
    private static USERMGMT.AuthenticateResponse toResponse(AuthResult result) {
        USERMGMT.AuthenticateResponse.Builder response = USERMGMT.AuthenticateResponse.newBuilder()
                .setResolvedUserId(result.userName)
                .addAllMemberOfTenantId(result.memberTenantIds)
                .addAllAdminOfTenantId(result.adminTenantIds);
        if (result.role != null) {
            response.setUserRole(result.role);
        }
        if (result.userDatabase != null) {
            response.setCurrentUserDatabase(result.userDatabase);
        }
        return response.build();
    }
}
