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

    public static final int INTERFACE_ID = 52;

    private final RpcChannel channel;

    public USERMGMTServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void authenticate(USERMGMT.AuthenticateRequest request, RpcControl control) {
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
        RpcControl control = RpcControl.create(USERMGMT.GetUsersResponse.getDefaultInstance());
        getUsers(request, control);
        return (USERMGMT.GetUsersResponse) control.getResponse();
    }

    public void testConfigurationWithUser(USERMGMT.TestConfigurationWithUserRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }
}
