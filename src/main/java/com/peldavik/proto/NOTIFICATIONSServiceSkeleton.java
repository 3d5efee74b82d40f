/*
 * Dispatches NOTIFICATIONS server requests with ids 1 to 4 to the four rule handlers a subclass
 * supplies. Its Declaration gives the RPC layer the interface id 51, a name for each id and the
 * request type to decode each request with. An incoming message is decoded with the type that
 * getRequestMessageForProc returns, and call then casts it back to that type and hands it to the
 * handler along with the RpcContext. The three switches must therefore stay in step for every id.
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
 * Server-side base for the NOTIFICATIONS RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * NOTIFICATIONSServiceClient sends).
 */
public abstract class NOTIFICATIONSServiceSkeleton implements RpcMethod {

    /**
     * Built once per skeleton and returned unchanged by getDeclaration.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Unlike the handlers of the other skeletons, these may throw ErrorResponseException, and call
     * does not catch it, so a handler can reject a request with an error of its own.
     */
    public abstract void createNotificationRule(NOTIFICATIONS.CreateNotificationRuleRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void setNotificationRule(NOTIFICATIONS.SetNotificationRuleRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteNotificationRule(NOTIFICATIONS.DeleteNotificationRuleRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getNotificationRules(NOTIFICATIONS.GetNotificationRulesRequest request, RpcContext ctx) throws ErrorResponseException;

    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The payload buffer is ignored, since no rule procedure takes data.
        switch (procId) {
            case 1:
                createNotificationRule((NOTIFICATIONS.CreateNotificationRuleRequest) message, ctx);
                break;
            case 2:
                setNotificationRule((NOTIFICATIONS.SetNotificationRuleRequest) message, ctx);
                break;
            case 3:
                // For id 3 the message must be a DeleteNotificationRuleRequest. It is one when it
                // was decoded with the type from case 3 of getRequestMessageForProc; otherwise the
                // cast throws ClassCastException.
                deleteNotificationRule((NOTIFICATIONS.DeleteNotificationRuleRequest) message, ctx);
                break;
            case 4:
                getNotificationRules((NOTIFICATIONS.GetNotificationRulesRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 4 reach no handler, and the same ids get null from
                // getRequestMessageForProc and an "unknown(n)" label from getProcName.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The NOTIFICATIONS interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        public static final int INTERFACE_ID = 51;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "NOTIFICATIONS";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "createNotificationRule";
                case 2:
                    return "setNotificationRule";
                case 3:
                    return "deleteNotificationRule";
                case 4:
                    return "getNotificationRules";
                default:
                    // Gives a label such as "unknown(5)" instead of failing, so naming a bad id
                    // never throws.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return NOTIFICATIONS.CreateNotificationRuleRequest.getDefaultInstance();
                case 2:
                    return NOTIFICATIONS.SetNotificationRuleRequest.getDefaultInstance();
                case 3:
                    return NOTIFICATIONS.DeleteNotificationRuleRequest.getDefaultInstance();
                case 4:
                    return NOTIFICATIONS.GetNotificationRulesRequest.getDefaultInstance();
                default:
                    // Null means that no request type is known for the id.
                    return null;
            }
        }
    }
}
