/*
 * Routes requests of the USERMGMT interface (id 52) to nine abstract handlers, one per procedure
 * id from 1 to 9. Each handler has its own request type and may throw ErrorResponseException out
 * through call. The Declaration gives, for each id, the request type the message must be decoded
 * with and the name used for it. call casts by the same id, so the three switches must change
 * together. USERMGMTServiceClient sends these ids on interface 52; for authenticate (1) and
 * testConfigurationWithUser (6) it offers only the callback form.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the USERMGMT RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * USERMGMTServiceClient sends).
 */
public abstract class USERMGMTServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance; getDeclaration returns this same object each time.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void authenticate(USERMGMT.AuthenticateRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createUser(USERMGMT.CreateUserRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void updateUser(USERMGMT.UpdateUserRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteUser(USERMGMT.DeleteUserRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getUsers(USERMGMT.GetUsersRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void testConfigurationWithUser(USERMGMT.TestConfigurationWithUserRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createAccessKeyCredentials(USERMGMT.CreateAccessKeyCredentialsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteAccessKeyCredentials(USERMGMT.DeleteAccessKeyCredentialsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void importAccessKeyCredentials(USERMGMT.ImportAccessKeyCredentialsRequest request, RpcContext ctx) throws ErrorResponseException;

    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The cast in each case holds only if the message was decoded with the type
        // getRequestMessageForProc returns for that id. For example, id 7 must arrive as a
        // CreateAccessKeyCredentialsRequest, or the cast throws ClassCastException. The payload
        // argument is passed to no handler.
        switch (procId) {
            case 1:
                authenticate((USERMGMT.AuthenticateRequest) message, ctx);
                break;
            case 2:
                createUser((USERMGMT.CreateUserRequest) message, ctx);
                break;
            case 3:
                updateUser((USERMGMT.UpdateUserRequest) message, ctx);
                break;
            case 4:
                deleteUser((USERMGMT.DeleteUserRequest) message, ctx);
                break;
            case 5:
                getUsers((USERMGMT.GetUsersRequest) message, ctx);
                break;
            case 6:
                // Id 6 reaches its handler only through the client's callback method, since the
                // client has no blocking variant for it.
                testConfigurationWithUser((USERMGMT.TestConfigurationWithUserRequest) message, ctx);
                break;
            case 7:
                createAccessKeyCredentials((USERMGMT.CreateAccessKeyCredentialsRequest) message, ctx);
                break;
            case 8:
                deleteAccessKeyCredentials((USERMGMT.DeleteAccessKeyCredentialsRequest) message, ctx);
                break;
            case 9:
                importAccessKeyCredentials((USERMGMT.ImportAccessKeyCredentialsRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 9, such as 10, end here with INVALID_PROC_ID and the message
                // "Unknown procedure id: 10".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The USERMGMT interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Matches USERMGMTServiceClient.INTERFACE_ID, the interface id the client passes to
         * channel.send; getInterfaceId widens it to long.
         */
        public static final int INTERFACE_ID = 52;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "USERMGMT";
        }

        @Override
        public String getProcName(int procId) {
            // Names follow the same id-to-handler pairing as call, so a log line for id 7 reads
            // "createAccessKeyCredentials", the handler call would run.
            switch (procId) {
                case 1:
                    return "authenticate";
                case 2:
                    return "createUser";
                case 3:
                    return "updateUser";
                case 4:
                    return "deleteUser";
                case 5:
                    return "getUsers";
                case 6:
                    return "testConfigurationWithUser";
                case 7:
                    return "createAccessKeyCredentials";
                case 8:
                    return "deleteAccessKeyCredentials";
                case 9:
                    return "importAccessKeyCredentials";
                default:
                    // Unknown ids are named from the number, for example "unknown(10)", so a name
                    // is always returned.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Each id returns the default instance of the request type call casts to for that id;
            // unknown ids get null.
            switch (procId) {
                case 1:
                    return USERMGMT.AuthenticateRequest.getDefaultInstance();
                case 2:
                    return USERMGMT.CreateUserRequest.getDefaultInstance();
                case 3:
                    return USERMGMT.UpdateUserRequest.getDefaultInstance();
                case 4:
                    return USERMGMT.DeleteUserRequest.getDefaultInstance();
                case 5:
                    return USERMGMT.GetUsersRequest.getDefaultInstance();
                case 6:
                    return USERMGMT.TestConfigurationWithUserRequest.getDefaultInstance();
                case 7:
                    return USERMGMT.CreateAccessKeyCredentialsRequest.getDefaultInstance();
                case 8:
                    return USERMGMT.DeleteAccessKeyCredentialsRequest.getDefaultInstance();
                case 9:
                    return USERMGMT.ImportAccessKeyCredentialsRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
