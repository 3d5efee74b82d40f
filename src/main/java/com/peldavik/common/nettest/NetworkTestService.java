package com.peldavik.common.nettest;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.NETWORKTESTPING;
import com.peldavik.proto.NETWORKTESTPINGServiceSkeleton;
import com.peldavik.rpc.RpcContext;

import java.util.Collections;

/**
 * Server side of the network test pings that {@link NetworkTestWorker} sends: drops the test data
 * received (the request frees it with its response) and answers with as many bytes as the request
 * asks for.
 */
public class NetworkTestService extends NETWORKTESTPINGServiceSkeleton {

    private final String serviceUuid;

    public NetworkTestService(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    @Override
    public void sendTestData(NETWORKTESTPING.SendTestDataRequest request, ReusableBuffer data, RpcContext ctx) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "%s: network test ping, answering with %d bytes",
                serviceUuid, request.getReceiveDataSize());
        if (request.getReceiveDataSize() > 0) {
            ReusableBuffer response = BufferPool.allocate(request.getReceiveDataSize());
            response.limit(request.getReceiveDataSize());
            ctx.sendResponse(NETWORKTESTPING.SendTestDataResponse.getDefaultInstance(), Collections.singletonList(response));
        } else {
            ctx.sendResponse(NETWORKTESTPING.SendTestDataResponse.getDefaultInstance(), null);
        }
    }
}
