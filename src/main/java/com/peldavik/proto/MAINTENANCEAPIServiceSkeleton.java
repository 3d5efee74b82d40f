/*
 * Receives MAINTENANCEAPI requests on the server and hands each one to the subclass method for its
 * procedure id. The nested Declaration gives the interface id 32 and, for each procedure id from 1
 * to 7, a name and a request prototype. call() then casts the decoded message to that same type
 * and invokes the matching abstract method. The switches in Declaration and in call() must list
 * the same ids with the same request types, or a decoded message fails its cast.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

import java.io.IOException;

/**
 * Server-side base for the MAINTENANCEAPI RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class MAINTENANCEAPIServiceSkeleton implements RpcMethod {

    /**
     * Built once per skeleton and returned by every getDeclaration() call, so the interface
     * description stays the same for the skeleton's whole life.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * startTask is the only procedure here that may throw IOException, which is why call() also
     * declares IOException. Any new checked exception on an abstract method has to be added to
     * call() as well.
     */
    public abstract void startTask(MAINTENANCEAPI.StartTaskRequest request, RpcContext ctx) throws ErrorResponseException, IOException;

    public abstract void stopTask(MAINTENANCEAPI.StopTaskRequest request, RpcContext ctx);

    public abstract void getTasks(MAINTENANCEAPI.GetTasksRequest request, RpcContext ctx);

    public abstract void dumpPersistentTaskStates(MAINTENANCEAPI.DumpPersistentTaskStatesRequest request, RpcContext ctx);

    public abstract void getTaskCount(MAINTENANCEAPI.GetTaskCountRequest request, RpcContext ctx);

    public abstract void resumeTask(MAINTENANCEAPI.ResumeTaskRequest request, RpcContext ctx);

    public abstract void retryTask(MAINTENANCEAPI.RetryTaskRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException, IOException {
        // Routing is by procedure id alone. For example, id 4 casts the message to
        // DumpPersistentTaskStatesRequest and calls dumpPersistentTaskStates. Exceptions thrown by
        // the subclass method pass straight out of call().
        switch (procId) {
            case 1:
                startTask((MAINTENANCEAPI.StartTaskRequest) message, ctx);
                break;
            case 2:
                stopTask((MAINTENANCEAPI.StopTaskRequest) message, ctx);
                break;
            case 3:
                getTasks((MAINTENANCEAPI.GetTasksRequest) message, ctx);
                break;
            case 4:
                dumpPersistentTaskStates((MAINTENANCEAPI.DumpPersistentTaskStatesRequest) message, ctx);
                break;
            case 5:
                getTaskCount((MAINTENANCEAPI.GetTaskCountRequest) message, ctx);
                break;
            case 6:
                resumeTask((MAINTENANCEAPI.ResumeTaskRequest) message, ctx);
                break;
            case 7:
                retryTask((MAINTENANCEAPI.RetryTaskRequest) message, ctx);
                break;
            // Ids outside 1 to 7 are answered with an INVALID_PROC_ID error response instead of
            // reaching any subclass method.
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MAINTENANCEAPI interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Clients address this interface by this value. MAINTENANCEAPIServiceClient reads it from
         * here, so both sides use the same number.
         */
        public static final int INTERFACE_ID = 32;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "MAINTENANCEAPI";
        }

        @Override
        public String getProcName(int procId) {
            // An unknown id gives a readable label rather than an exception; for example, procId 9
            // yields "unknown(9)".
            switch (procId) {
                case 1:
                    return "startTask";
                case 2:
                    return "stopTask";
                case 3:
                    return "getTasks";
                case 4:
                    return "dumpPersistentTaskStates";
                case 5:
                    return "getTaskCount";
                case 6:
                    return "resumeTask";
                case 7:
                    return "retryTask";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Returns the empty request instance for an id, which sets the type the incoming
            // message is decoded into. It returns null for any id outside 1 to 7, in step with the
            // default branch of call().
            switch (procId) {
                case 1:
                    return MAINTENANCEAPI.StartTaskRequest.getDefaultInstance();
                case 2:
                    return MAINTENANCEAPI.StopTaskRequest.getDefaultInstance();
                case 3:
                    return MAINTENANCEAPI.GetTasksRequest.getDefaultInstance();
                case 4:
                    return MAINTENANCEAPI.DumpPersistentTaskStatesRequest.getDefaultInstance();
                case 5:
                    return MAINTENANCEAPI.GetTaskCountRequest.getDefaultInstance();
                case 6:
                    return MAINTENANCEAPI.ResumeTaskRequest.getDefaultInstance();
                case 7:
                    return MAINTENANCEAPI.RetryTaskRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
