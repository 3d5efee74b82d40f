package com.peldavik.registry.authentication;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.proto.USERMGMT;

import java.util.Collections;

/**
 * Users of the configured Keystone service: the credentials are checked by Keystone; the user
 * gets no role or tenant from it.
 */
class KeystoneModule implements AuthModule {

    private final KeystoneClient client;

    KeystoneModule(KeystoneClient client) {
        this.client = client;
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
    public AuthResult authenticate(USERMGMT.AuthenticateRequest request) throws AccessDeniedException {
        client.checkCredentials(request.getAuthId(), request.getAuthSecret());
        return new AuthResult(request.getAuthId(), Collections.emptyList(), Collections.emptyList(), null,
                USERMGMT.UserDatabase.KEYSTONE);
    }
}
