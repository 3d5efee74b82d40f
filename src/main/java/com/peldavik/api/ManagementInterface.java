package com.peldavik.api;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERMGMT;

/**
 * The management entry of the API service and the web console: who the user is, and the management
 * operations, which run with the user's credentials as the calling thread's delegation.
 */
public interface ManagementInterface {

    /** The operations the JSON-RPC interface serves. */
    ManagementSession getRpcImplementation();

    /** The credentials to act with for a user and password; throws ACCESS_DENIED when they don't match. */
    RPC.UserCredentials authenticate(String user, String password) throws PBRPCException;

    /** The credentials for an authentication request of any directory (e.g. an OpenID Connect login's claims). */
    RPC.UserCredentials authenticate(USERMGMT.AuthenticateRequest request) throws PBRPCException;
}
