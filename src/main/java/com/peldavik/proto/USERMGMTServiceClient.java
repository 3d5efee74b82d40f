package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the USERMGMT RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class USERMGMTServiceClient {

    /**
     * Must equal USERMGMTServiceSkeleton.Declaration.INTERFACE_ID (52).
     */
    public static final int INTERFACE_ID = 52;

    private final RpcChannel channel;

    public USERMGMTServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void authenticate(USERMGMT.AuthenticateRequest request, RpcControl control) {
        // Ids 1 to 9 follow the skeleton's switch: 1 authenticate, 2 createUser, 3 updateUser, 4
        // deleteUser, 5 getUsers, 6 testConfigurationWithUser, 7 to 9 the access key procedures.
        // Renumbering one side alone makes the server run another procedure and decode the request
        // as that procedure's type.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void createUser(USERMGMT.CreateUserRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void updateUser(USERMGMT.UpdateUserRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void deleteUser(USERMGMT.DeleteUserRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.DeleteUserResponse deleteUser(USERMGMT.DeleteUserRequest request) {
        // The response type given here must be the one paired with this request. getResponse()
        // returns an instance of it, which is what the cast below relies on.
        RpcControl control = RpcControl.create(USERMGMT.DeleteUserResponse.getDefaultInstance());
        deleteUser(request, control);
        return (USERMGMT.DeleteUserResponse) control.getResponse();
    }

    public void getUsers(USERMGMT.GetUsersRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.GetUsersResponse getUsers(USERMGMT.GetUsersRequest request) {
        // getResponse() blocks until the reply or the error. @SneakyThrows lets its checked
        // exception pass without a throws clause.
        RpcControl control = RpcControl.create(USERMGMT.GetUsersResponse.getDefaultInstance());
        getUsers(request, control);
        return (USERMGMT.GetUsersResponse) control.getResponse();
    }

    public void testConfigurationWithUser(USERMGMT.TestConfigurationWithUserRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.CreateUserResponse createUser(USERMGMT.CreateUserRequest request) {
        // The blocking methods are not in id order. Each takes its id from the asynchronous method
        // it calls.
        RpcControl control = RpcControl.create(USERMGMT.CreateUserResponse.getDefaultInstance());
        createUser(request, control);
        return (USERMGMT.CreateUserResponse) control.getResponse();
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.UpdateUserResponse updateUser(USERMGMT.UpdateUserRequest request) {
        RpcControl control = RpcControl.create(USERMGMT.UpdateUserResponse.getDefaultInstance());
        updateUser(request, control);
        return (USERMGMT.UpdateUserResponse) control.getResponse();
    }

    public void createAccessKeyCredentials(USERMGMT.CreateAccessKeyCredentialsRequest request, RpcControl control) {
        // Ids 7, 8 and 9 are the create, delete and import credential procedures, matching the
        // skeleton's cases.
        channel.send(INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.CreateAccessKeyCredentialsResponse createAccessKeyCredentials(USERMGMT.CreateAccessKeyCredentialsRequest request) {
        RpcControl control = RpcControl.create(USERMGMT.CreateAccessKeyCredentialsResponse.getDefaultInstance());
        createAccessKeyCredentials(request, control);
        return (USERMGMT.CreateAccessKeyCredentialsResponse) control.getResponse();
    }

    public void deleteAccessKeyCredentials(USERMGMT.DeleteAccessKeyCredentialsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.DeleteAccessKeyCredentialsResponse deleteAccessKeyCredentials(USERMGMT.DeleteAccessKeyCredentialsRequest request) {
        RpcControl control = RpcControl.create(USERMGMT.DeleteAccessKeyCredentialsResponse.getDefaultInstance());
        deleteAccessKeyCredentials(request, control);
        return (USERMGMT.DeleteAccessKeyCredentialsResponse) control.getResponse();
    }

    public void importAccessKeyCredentials(USERMGMT.ImportAccessKeyCredentialsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public USERMGMT.ImportAccessKeyCredentialsResponse importAccessKeyCredentials(USERMGMT.ImportAccessKeyCredentialsRequest request) {
        RpcControl control = RpcControl.create(USERMGMT.ImportAccessKeyCredentialsResponse.getDefaultInstance());
        importAccessKeyCredentials(request, control);
        return (USERMGMT.ImportAccessKeyCredentialsResponse) control.getResponse();
    }
}
