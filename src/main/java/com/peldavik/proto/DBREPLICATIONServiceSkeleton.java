/*
 * Receives DBREPLICATION requests on the server under interface id 23 and hands each one to a
 * subclass method by procedure id. The Declaration supplies the name and request type for ids 1 to
 * 8, and call() casts the decoded message to that type before dispatch. Replication (id 2) is the
 * only procedure whose method receives the payload buffer. This matches the client's replicate
 * overload, which sends data buffers after the request.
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
 * Server-side base for the DBREPLICATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class DBREPLICATIONServiceSkeleton implements RpcMethod {

    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Declared first but dispatched as id 2, because the ids come from the switches and not from
     * the order of these declarations. Only this method may throw the checked
     * ErrorResponseException; the others can fail only with unchecked exceptions.
     */
    public abstract void replicate(DBREPLICATION.ReplicateRequest request, ReusableBuffer data, RpcContext ctx) throws ErrorResponseException;

    public abstract void getLogSequenceNumber(DBREPLICATION.GetLogSequenceNumberRequest request, RpcContext ctx);

    public abstract void getState(DBREPLICATION.GetStateRequest request, RpcContext ctx);

    public abstract void getChunk(DBREPLICATION.GetChunkRequest request, RpcContext ctx);

    public abstract void sendReplicaSet(DBREPLICATION.SendReplicaSetRequest request, RpcContext ctx);

    public abstract void streamDatabaseChanges(DBREPLICATION.StreamDatabaseChangesRequest request, RpcContext ctx);

    public abstract void verifyCheckpointChecksum(DBREPLICATION.VerifyCheckpointChecksumRequest request, RpcContext ctx);

    public abstract void closeDatabaseStream(DBREPLICATION.CloseDatabaseStreamRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Id 1 is getLogSequenceNumber and id 2 is replicate, the same numbers the client sends.
        // Renumbering here without changing the client would route requests to the wrong method.
        switch (procId) {
            case 1:
                getLogSequenceNumber((DBREPLICATION.GetLogSequenceNumberRequest) message, ctx);
                break;
            case 2:
                // payload is passed on unchanged as the data argument.
                replicate((DBREPLICATION.ReplicateRequest) message, payload, ctx);
                break;
            case 3:
                getState((DBREPLICATION.GetStateRequest) message, ctx);
                break;
            case 4:
                getChunk((DBREPLICATION.GetChunkRequest) message, ctx);
                break;
            case 5:
                sendReplicaSet((DBREPLICATION.SendReplicaSetRequest) message, ctx);
                break;
            case 6:
                streamDatabaseChanges((DBREPLICATION.StreamDatabaseChangesRequest) message, ctx);
                break;
            case 7:
                verifyCheckpointChecksum((DBREPLICATION.VerifyCheckpointChecksumRequest) message, ctx);
                break;
            case 8:
                closeDatabaseStream((DBREPLICATION.CloseDatabaseStreamRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 8, such as 9, stop here with INVALID_PROC_ID, and no method
                // runs.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The DBREPLICATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * The client reads this constant as DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID,
         * so both sides use one value.
         */
        public static final int INTERFACE_ID = 23;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "DBREPLICATION";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getLogSequenceNumber";
                case 2:
                    return "replicate";
                case 3:
                    return "getState";
                case 4:
                    return "getChunk";
                case 5:
                    return "sendReplicaSet";
                // Listing case 7 before case 6 changes nothing, because the switch matches by
                // value; id 6 still yields "streamDatabaseChanges".
                case 7:
                    return "verifyCheckpointChecksum";
                case 6:
                    return "streamDatabaseChanges";
                case 8:
                    return "closeDatabaseStream";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        /**
         * Returns the default instance of the request type for ids 1 to 8 and null for any other
         * id. Each id maps to the same type that call() casts to, so decoding and dispatch agree.
         */
        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return DBREPLICATION.GetLogSequenceNumberRequest.getDefaultInstance();
                case 2:
                    return DBREPLICATION.ReplicateRequest.getDefaultInstance();
                case 3:
                    return DBREPLICATION.GetStateRequest.getDefaultInstance();
                case 4:
                    return DBREPLICATION.GetChunkRequest.getDefaultInstance();
                case 5:
                    return DBREPLICATION.SendReplicaSetRequest.getDefaultInstance();
                case 7:
                    return DBREPLICATION.VerifyCheckpointChecksumRequest.getDefaultInstance();
                case 6:
                    return DBREPLICATION.StreamDatabaseChangesRequest.getDefaultInstance();
                case 8:
                    return DBREPLICATION.CloseDatabaseStreamRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
