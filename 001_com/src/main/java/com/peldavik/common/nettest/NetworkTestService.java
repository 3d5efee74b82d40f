package com.peldavik.common.nettest;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.NETWORKTESTPING;
import com.peldavik.proto.NETWORKTESTPINGServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

import java.util.Collections;

/**
 * Server side of the network test pings that {@link NetworkTestWorker} sends: drops the test data
 * received and answers with as many bytes as the request asks for.
 */
public class NetworkTestService implements RpcMethod {

    private final RpcDeclaration declaration = new Declaration();
    private final String serviceUuid;

    public NetworkTestService(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws ErrorResponseException {
        BufferPool.free(payload);
        if (procId != 1) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
        NETWORKTESTPING.SendTestDataRequest request = (NETWORKTESTPING.SendTestDataRequest) message;
        Logging.logMessage(7, this, "%s: network test ping, answering with %d bytes",
                serviceUuid, request.getReceiveDataSize());
        if (request.getReceiveDataSize() > 0) {
            ReusableBuffer data = BufferPool.allocate(request.getReceiveDataSize());
            data.limit(request.getReceiveDataSize());
            ctx.sendResponse(NETWORKTESTPING.SendTestDataResponse.getDefaultInstance(), Collections.singletonList(data));
        } else {
            ctx.sendResponse(NETWORKTESTPING.SendTestDataResponse.getDefaultInstance(), null);
        }
    }

    /** The NETWORKTESTPING interface: sendTestData is its only procedure. */
    private static final class Declaration extends RpcDeclaration {

        @Override
        public long getInterfaceId() {
            return NETWORKTESTPINGServiceClient.INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "NETWORKTESTPING";
        }

        @Override
        public String getProcName(int procId) {
            return procId == 1 ? "sendTestData" : "unknown(" + procId + ")";
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            return procId == 1 ? NETWORKTESTPING.SendTestDataRequest.getDefaultInstance() : null;
        }
    }
}
