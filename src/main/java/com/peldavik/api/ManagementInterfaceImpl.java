/*
 * Builds one ManagementSessionImpl, with device and resource listeners, and returns that same
 * instance to every caller of getRpcImplementation. It also turns a login into RPC.UserCredentials
 * by asking the registry's user management outside any delegation. Credentials like these are what
 * JsonServlet puts in place as the delegation for each call on the shared session.
 */
package com.peldavik.api;

import com.peldavik.api.supportdump.DeviceListener;
import com.peldavik.api.supportdump.ResourceListener;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.http.HttpClient2;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;

/**
 * One management session for all users (each call acts with the delegation credentials of its
 * thread); users are authenticated by the registry's user management.
 */
public class ManagementInterfaceImpl implements ManagementInterface {

    private final ManagementSessionImpl session;
    /**
     * This client is created in INTERACTIVE retry mode and is used here only by authenticate.
     */
    private final USERMGMTServiceClient userMgmtClient;

    public ManagementInterfaceImpl(ChannelFactoryManager rpcChannel, ChannelFactory channelFactory,
            String registryAddresses, HttpClient2 httpClient) {
        session = new ManagementSessionImpl(rpcChannel, channelFactory, new DeviceListener(),
                new ResourceListener(httpClient));
        userMgmtClient = new RegistryClientFactory(channelFactory)
                .createUserMgmtClient(RetryOptions.RetryBehavior.INTERACTIVE);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Management interface for the registry at %s", registryAddresses);
    }

    @Override
    public ManagementSession getRpcImplementation() {
        return session;
    }

    @Override
    public RPC.UserCredentials authenticate(String user, String password) throws PBRPCException {
        // The user name serves as both the authentication id and the user.
        return authenticate(USERMGMT.AuthenticateRequest.newBuilder()
                .setAuthId(user)
                .setUser(user)
                .setAuthSecret(password)
                .build());
    }

    @Override
    public RPC.UserCredentials authenticate(USERMGMT.AuthenticateRequest request) throws PBRPCException {
        USERMGMT.AuthenticateResponse response;
        // The service asks for itself: the user is not known yet.
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            // The control is created with the response's default instance, and the answer is read
            // from the control after the call returns.
            RpcControl control = RpcControl.create(USERMGMT.AuthenticateResponse.getDefaultInstance());
            userMgmtClient.authenticate(request, control);
            response = (USERMGMT.AuthenticateResponse) control.getResponse();
        }
        RPC.UserCredentials.Builder credentials = RPC.UserCredentials.newBuilder()
                .setUsername(response.getResolvedUserId().isEmpty() ? request.getAuthId() : response.getResolvedUserId())
                .setRole(response.getUserRole().name());
        // Only the first tenant the user belongs to becomes the tenant domain; with none, the
        // field stays unset.
        if (response.getMemberOfTenantIdCount() > 0) {
            credentials.setTenantDomain(response.getMemberOfTenantId(0));
        }
        return credentials.build();
    }
}
