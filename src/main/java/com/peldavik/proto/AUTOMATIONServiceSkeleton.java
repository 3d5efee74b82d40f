/*
 * Server half of the AUTOMATION interface: call() casts the decoded message and hands it to one of
 * five abstract handlers chosen by procedure id, while the nested Declaration gives the RPC layer
 * the interface id, each id's name and its request prototype. Ids 1 to 5 appear in three switches
 * in the same order (getRules, configureRule, getAlertStats, getActiveAlerts, silenceAlert), so
 * adding or renumbering a procedure means changing call(), getProcName and
 * getRequestMessageForProc together, plus a new abstract handler.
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
 * Server-side base for the AUTOMATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class AUTOMATIONServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance, returned unchanged by every getDeclaration call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * None of the five handlers declares ErrorResponseException; in this class only the default
     * branch of call() throws it.
     */
    public abstract void getRules(AUTOMATION.GetRulesRequest request, RpcContext ctx);

    public abstract void configureRule(AUTOMATION.ConfigureRuleRequest request, RpcContext ctx);

    public abstract void getAlertStats(AUTOMATION.GetAlertStatsRequest request, RpcContext ctx);

    public abstract void getActiveAlerts(AUTOMATION.GetActiveAlertsRequest request, RpcContext ctx);

    public abstract void silenceAlert(AUTOMATION.SilenceAlertRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each case casts to the request type Declaration names for the same id, so a message of
        // another type would throw ClassCastException; payload is passed to none of these
        // handlers. Example: procId 4 goes to getActiveAlerts.
        switch (procId) {
            case 1:
                getRules((AUTOMATION.GetRulesRequest) message, ctx);
                break;
            case 2:
                configureRule((AUTOMATION.ConfigureRuleRequest) message, ctx);
                break;
            case 3:
                getAlertStats((AUTOMATION.GetAlertStatsRequest) message, ctx);
                break;
            case 4:
                getActiveAlerts((AUTOMATION.GetActiveAlertsRequest) message, ctx);
                break;
            case 5:
                silenceAlert((AUTOMATION.SilenceAlertRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 5, including 0 and negatives, end here as an INVALID_PROC_ID
                // error and no handler runs.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The AUTOMATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        public static final int INTERFACE_ID = 48;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "AUTOMATION";
        }

        @Override
        public String getProcName(int procId) {
            // Never returns null: an unknown id yields a label instead, e.g. procId 9 gives
            // "unknown(9)".
            switch (procId) {
                case 1:
                    return "getRules";
                case 2:
                    return "configureRule";
                case 3:
                    return "getAlertStats";
                case 4:
                    return "getActiveAlerts";
                case 5:
                    return "silenceAlert";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Returns the default instance of each request type, the same types call() casts to
            // for the matching id; an unknown id gives null here, unlike getProcName.
            switch (procId) {
                case 1:
                    return AUTOMATION.GetRulesRequest.getDefaultInstance();
                case 2:
                    return AUTOMATION.ConfigureRuleRequest.getDefaultInstance();
                case 3:
                    return AUTOMATION.GetAlertStatsRequest.getDefaultInstance();
                case 4:
                    return AUTOMATION.GetActiveAlertsRequest.getDefaultInstance();
                case 5:
                    return AUTOMATION.SilenceAlertRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
