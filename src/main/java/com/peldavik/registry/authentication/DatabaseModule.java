/*
 * Checks logins against the registry's own user store and derives the password hashes it stores.
 * authenticate reads the user, compares the secret with matches, then records the login directory
 * and time and commits, all in one transaction. hashPassword builds the stored form that matches
 * later splits apart, and both go through derive.
 */
package com.peldavik.registry.authentication;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.registry.certificate.RoleResolver;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.UserStore2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

/**
 * The registry's own user database: a user's password is checked against the hash stored with
 * the user ("iterations:salt:hash", PBKDF2 with HMAC-SHA256, Base64).
 */
class DatabaseModule implements AuthModule {

    /** The role of the default (recovery) user. */
    static final USERDATAMODEL.UserRole DEFAULT_USER_ROLE = USERDATAMODEL.UserRole.SUPER_USER;

    /**
     * Stored inside each hash, so changing it only affects hashes made afterwards; matches uses
     * the count found in the hash.
     */
    private static final int ITERATIONS = 10000;

    private final UserStore2 userDatabase;

    DatabaseModule(UserStore2 userDatabase) {
        this.userDatabase = userDatabase;
    }

    @Override
    public String getConfiguration() {
        return "Internal user database";
    }

    @Override
    public String getName() {
        return UserAuthenticator.DB_ID;
    }

    @Override
    public String getDirectoryId() {
        // the id the web console's user pages know the built-in database by; its name is DB
        return UserAuthenticator.INTERNAL_DATABASE_ID;
    }

    @Override
    public AuthResult authenticate(USERMGMT.AuthenticateRequest request) throws AccessDeniedException {
        // Reading the user and stamping its last login share this transaction, so the stamp is
        // written only when the credentials were accepted.
        try (DatabaseTransaction tx = userDatabase.beginTransaction()) {
            USERDATAMODEL.UserConfiguration user = userDatabase.getUser(request.getAuthId(), tx);
            // An unknown user and a wrong password give the same error.
            if (user == null || !matches(request.getAuthSecret(), user.getPasswordHash())) {
                throw new AccessDeniedException("Username or password invalid");
            }
            userDatabase.putUser(request.getAuthId(), user.toBuilder().setLastLoginDirectoryId(getDirectoryId())
                    .setLastLoginTimestampMs(Clock.currentTimeMillis()).build(), tx);
            tx.commit();
            // Built from the user as it was read, before the login stamp; membership and roles are
            // the same in both.
            return new AuthResult(user.getId(), user.getMemberOfTenantIdList(), user.getAdminOfTenantIdList(),
                    RoleResolver.resolveRole(user.getRoleList()), USERMGMT.UserDatabase.DB);
        }
    }

    /**
     * A fresh 16-byte salt per call means hashing one password twice gives different strings:
     * "10000:", then 24 Base64 characters of salt, ":", and 44 characters of the 32-byte key.
     */
    static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(derive(password, salt, ITERATIONS));
    }

    /**
     * Rederives the key with the stored salt and iteration count and compares it with
     * MessageDigest.isEqual. A stored value without exactly three parts returns false, while a
     * non-numeric count or bad Base64 throws instead.
     */
    static boolean matches(String password, String storedHash) {
        String[] parts = storedHash.split(":");
        if (parts.length != 3) {
            return false;
        }
        return MessageDigest.isEqual(Base64.getDecoder().decode(parts[2]),
                derive(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0])));
    }

    @SneakyThrows(GeneralSecurityException.class)
    private static byte[] derive(String password, byte[] salt, int iterations) {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
    }
}
