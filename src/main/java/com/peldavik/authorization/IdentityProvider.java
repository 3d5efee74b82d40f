package com.peldavik.authorization;

import com.peldavik.foundation.ErrorResponseException;

/**
 * Decides who the peer of an RPC connection is; called by the RPC server before each request is
 * handed to its service.
 */
public interface IdentityProvider {

    /** Authenticates the identity in place; throws to reject the request. */
    void determineConnectionIdentity(ClientIdentity identity) throws ErrorResponseException;
}
