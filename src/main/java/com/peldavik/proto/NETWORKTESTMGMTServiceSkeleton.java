/*
 * Dispatches NETWORKTESTMGMT server requests to five abstract handlers, and describes the
 * interface so the RPC layer can name each procedure and pick the type to decode its request with.
 * The ids 1 to 5 must agree in three places: the switch in call, getProcName and
 * getRequestMessageForProc. For example, a request with id 3 is decoded as
 * GetNetworkTestResultRequest, cast to that type in call, and named "getNetworkTestResult". The
 * handlers return nothing, so any reply has to go through the RpcContext they are given.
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
 * Server-side base for the NETWORKTESTMGMT RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * {@link NETWORKTESTMGMTServiceClient} sends).
 */
public abstract class NETWORKTESTMGMTServiceSkeleton implements RpcMethod {

    /**
     * One Declaration is built per skeleton, and getDeclaration hands out that same instance on
     * every call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * The handlers declare no checked exceptions, so a subclass can signal failure only with
     * unchecked ones, although call itself may throw RetryableException and
     * ErrorResponseException.
     */
    public abstract void startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest request, RpcContext ctx);

    public abstract void cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest request, RpcContext ctx);

    public abstract void getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest request, RpcContext ctx);

    public abstract void streamConnectionTestJobs(NETWORKTESTMGMT.StreamConnectionTestJobsRequest request, RpcContext ctx);

    public abstract void reportConnectionTestJobResult(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // None of these five procedures takes data, so the payload is never passed on.
        switch (procId) {
            case 1:
                // The cast throws ClassCastException if the message was not decoded with the type
                // that getRequestMessageForProc gives for this id, so a new id needs matching
                // cases in both switches.
                startNetworkTest((NETWORKTESTMGMT.StartNetworkTestRequest) message, ctx);
                break;
            case 2:
                cancelNetworkTest((NETWORKTESTMGMT.CancelNetworkTestRequest) message, ctx);
                break;
            case 3:
                getNetworkTestResult((NETWORKTESTMGMT.GetNetworkTestResultRequest) message, ctx);
                break;
            case 4:
                streamConnectionTestJobs((NETWORKTESTMGMT.StreamConnectionTestJobsRequest) message, ctx);
                break;
            case 5:
                reportConnectionTestJobResult((NETWORKTESTMGMT.ReportConnectionTestJobResultRequest) message, ctx);
                break;
            default:
                // An id outside 1 to 5, such as 6, reaches no handler and is rejected with an
                // INVALID_PROC_ID error.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The NETWORKTESTMGMT interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Equals the id that NETWORKTESTMGMTServiceClient sends with.
         */
        public static final int INTERFACE_ID = 53;

        @Override
        public long getInterfaceId() {
            // The int constant widens to the long that the declaration contract returns.
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "NETWORKTESTMGMT";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "startNetworkTest";
                case 2:
                    return "cancelNetworkTest";
                case 3:
                    return "getNetworkTestResult";
                case 4:
                    return "streamConnectionTestJobs";
                case 5:
                    return "reportConnectionTestJobResult";
                default:
                    // An unknown id yields a label such as "unknown(7)" instead of an error, so
                    // naming a bad id never throws.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return NETWORKTESTMGMT.StartNetworkTestRequest.getDefaultInstance();
                case 2:
                    return NETWORKTESTMGMT.CancelNetworkTestRequest.getDefaultInstance();
                case 3:
                    return NETWORKTESTMGMT.GetNetworkTestResultRequest.getDefaultInstance();
                case 4:
                    return NETWORKTESTMGMT.StreamConnectionTestJobsRequest.getDefaultInstance();
                case 5:
                    return NETWORKTESTMGMT.ReportConnectionTestJobResultRequest.getDefaultInstance();
                default:
                    // Null marks an id that has no request type; call rejects the same ids.
                    return null;
            }
        }
    }
}
