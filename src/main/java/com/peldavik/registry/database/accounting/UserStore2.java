package com.peldavik.registry.database.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.CredentialStore2;
import com.peldavik.common.authorization.UserEntry;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

import java.util.List;

/**
 * The registry's user records (the users table), keyed by user name.
 */
public class UserStore2 {

    private final Table2<USERDATAMODEL.UserConfiguration> users;

    public UserStore2(Table2 users) {
        this.users = users;
    }

    public DatabaseTransaction beginTransaction() {
        return users.newBatch();
    }

    /** The user as the transaction sees it, null if there is no such user. */
    public USERDATAMODEL.UserConfiguration getUser(String userName, DatabaseTransaction transaction) {
        // A null transaction reads the committed table.
        return transaction == null ? users.get(userName) : users.getInBatch(userName, transaction);
    }

    public USERDATAMODEL.UserConfiguration getUser(String userName) {
        return users.get(userName);
    }

    /** Writes the user within the caller's transaction; the caller commits. */
    public void putUser(String userName, USERDATAMODEL.UserConfiguration user, DatabaseTransaction transaction) {
        users.putIn(userName, user, transaction);
    }

    public List<USERDATAMODEL.UserConfiguration> listUsers() {
        return users.listAll();
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * The user an access key (general or management key) belongs to, with the key's secret, null
     * if no user has the key.
     */
    public UserEntry getAccessKey(ByteString accessKeyId) {
        // Every user and every key is scanned on each call; the first user holding the key wins.
        for (USERDATAMODEL.UserConfiguration user : users.listAll()) {
            for (USERDATAMODEL.AccessKeyCredentials credentials : user.getAccessKeyCredentialsList()) {
                if (credentials.getAccessKeyIdBytes().equals(accessKeyId)) {
                    // A fresh credential store filled with this user alone, so the entry can come
                    // only from this user's keys.
                    CredentialStore2 credentialStore = new CredentialStore2();
                    credentialStore.update(user);
                    return credentialStore.getUserEntry(accessKeyId);
                }
            }
        }
        // No user holds the key.
        return null;
    }
}
