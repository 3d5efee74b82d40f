package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import java.util.List;

/**
 * Client side of the NETWORKTESTPING RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class NETWORKTESTPINGServiceClient {

    public static final int INTERFACE_ID = 54;

    private final RpcChannel channel;

    public NETWORKTESTPINGServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void sendTestData(NETWORKTESTPING.SendTestDataRequest request, RpcControl control) {
        // Sends no data, and passes RpcChannel.DEFAULT where the other overload passes the
        // response data size.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * @param data the buffers sent after the request
     * @param responseDataSize the size of the data the response brings back, in bytes
     */
    public void sendTestData(NETWORKTESTPING.SendTestDataRequest request, RpcControl control, List data,
            int responseDataSize) {
        // Uses the same procedure id 1, with the data buffers sent after the request.
        channel.send(INTERFACE_ID, 1, request, data, control, null, responseDataSize);
    }
}
