/*
 * Dispatches POLICIES requests that have already been decoded into protobuf messages to nine
 * abstract handlers, keyed by procedure ids 1 to 9, and describes the interface through a nested
 * declaration. The declaration supplies interface id 42, a name for each id and a default request
 * instance for each id. call() casts the message to the type that getRequestMessageForProc names
 * for the same id, so the three switches must pair ids and request types identically. No POLICIES
 * handler receives the payload buffer, and call() itself returns nothing to the transport.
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
 * Server-side base for the POLICIES RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * POLICIESServiceClient sends).
 */
public abstract class POLICIESServiceSkeleton implements RpcMethod {

    /**
     * The declaration is built once per skeleton instance, and getDeclaration hands back that same
     * object on every call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Every handler here declares ErrorResponseException, and call() passes it on to its own
     * caller without catching it.
     */
    public abstract void deletePolicyRules(POLICIES.DeletePolicyRulesRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void streamPolicyRules(POLICIES.StreamPolicyRulesRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getPolicyRuleSets(POLICIES.GetPolicyRuleSetsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getPolicyRules(POLICIES.GetPolicyRulesRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createPolicyRule(POLICIES.CreatePolicyRuleRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void updatePolicyRules(POLICIES.UpdatePolicyRulesRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createPolicyRuleSet(POLICIES.CreatePolicyRuleSetRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void changePolicyRulePriority(POLICIES.ChangePolicyRulePriorityRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getPolicyPresets(POLICIES.GetPolicyPresetsRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * The payload parameter is accepted to satisfy RpcMethod but is ignored, since none of the
     * nine handlers takes a data buffer.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // If the message's type differs from the one declared for the id, the cast throws
        // ClassCastException before any handler runs. For example, procId 4 with a
        // CreatePolicyRuleRequest fails at the GetPolicyRulesRequest cast.
        switch (procId) {
            case 1:
                deletePolicyRules((POLICIES.DeletePolicyRulesRequest) message, ctx);
                break;
            case 2:
                streamPolicyRules((POLICIES.StreamPolicyRulesRequest) message, ctx);
                break;
            case 3:
                getPolicyRuleSets((POLICIES.GetPolicyRuleSetsRequest) message, ctx);
                break;
            case 4:
                getPolicyRules((POLICIES.GetPolicyRulesRequest) message, ctx);
                break;
            case 5:
                createPolicyRule((POLICIES.CreatePolicyRuleRequest) message, ctx);
                break;
            case 6:
                updatePolicyRules((POLICIES.UpdatePolicyRulesRequest) message, ctx);
                break;
            case 7:
                createPolicyRuleSet((POLICIES.CreatePolicyRuleSetRequest) message, ctx);
                break;
            case 8:
                changePolicyRulePriority((POLICIES.ChangePolicyRulePriorityRequest) message, ctx);
                break;
            case 9:
                getPolicyPresets((POLICIES.GetPolicyPresetsRequest) message, ctx);
                break;
            default:
                // Any id without a case, such as 0 or 10, is rejected with INVALID_PROC_ID, and
                // the error text names the id that was received.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The POLICIES interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * This is a public int so that other code can address the interface by constant, and
         * getInterfaceId widens it to long.
         */
        public static final int INTERFACE_ID = 42;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "POLICIES";
        }

        @Override
        public String getProcName(int procId) {
            // This method never returns null: an unlisted id still gets a printable name, so
            // procId 12 yields "unknown(12)".
            switch (procId) {
                case 1:
                    return "deletePolicyRules";
                case 2:
                    return "streamPolicyRules";
                case 3:
                    return "getPolicyRuleSets";
                case 4:
                    return "getPolicyRules";
                case 5:
                    return "createPolicyRule";
                case 6:
                    return "updatePolicyRules";
                case 7:
                    return "createPolicyRuleSet";
                case 8:
                    return "changePolicyRulePriority";
                case 9:
                    return "getPolicyPresets";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Unlisted ids yield null here, even though getProcName still names them. The default
            // instance identifies the message type for the id; for example, id 8 maps to
            // ChangePolicyRulePriorityRequest.
            switch (procId) {
                case 1:
                    return POLICIES.DeletePolicyRulesRequest.getDefaultInstance();
                case 2:
                    return POLICIES.StreamPolicyRulesRequest.getDefaultInstance();
                case 3:
                    return POLICIES.GetPolicyRuleSetsRequest.getDefaultInstance();
                case 4:
                    return POLICIES.GetPolicyRulesRequest.getDefaultInstance();
                case 5:
                    return POLICIES.CreatePolicyRuleRequest.getDefaultInstance();
                case 6:
                    return POLICIES.UpdatePolicyRulesRequest.getDefaultInstance();
                case 7:
                    return POLICIES.CreatePolicyRuleSetRequest.getDefaultInstance();
                case 8:
                    return POLICIES.ChangePolicyRulePriorityRequest.getDefaultInstance();
                case 9:
                    return POLICIES.GetPolicyPresetsRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
