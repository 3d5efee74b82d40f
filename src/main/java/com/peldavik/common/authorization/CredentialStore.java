package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;

import java.util.Collection;

/**
 * The secrets and user configurations that authenticate users, by user id or access key id.
 * Unknown ids give null; an expired access key is refused where its secret is asked for.
 */
public interface CredentialStore {

    byte[] getSecretHash(ByteString accessKeyId) throws AccessDeniedException;

    ByteString getSecretAccessKey(ByteString accessKeyId) throws AccessDeniedException;

    RPC.UserCredentials getCredentials(ByteString accessKeyId);

    USERDATAMODEL.UserConfiguration getUserConfiguration(ByteString userId);

    USERDATAMODEL.UserConfiguration getUserConfigurationByAccessKey(ByteString accessKeyId);

    Collection getAllUserConfigurations();

    UserEntry getUserEntry(ByteString accessKeyId);
}
