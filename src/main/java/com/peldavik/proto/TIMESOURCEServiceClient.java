package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the TIMESOURCE RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class TIMESOURCEServiceClient {

    /**
     * Must equal TIMESOURCEServiceSkeleton.Declaration.INTERFACE_ID (46). The two constants are
     * kept apart, so changing one alone breaks the pairing.
     */
    public static final int INTERFACE_ID = 46;

    private final RpcChannel channel;

    public TIMESOURCEServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getGlobalTime(TIMESOURCE.GetGlobalTimeRequest request, RpcControl control) {
        // Procedure id 1 must match case 1 in the skeleton's call() and
        // getRequestMessageForProc().
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public TIMESOURCE.GetGlobalTimeResponse getGlobalTime(TIMESOURCE.GetGlobalTimeRequest request) {
        // The default instance given here fixes the response type, so the cast below holds.
        RpcControl control = RpcControl.create(TIMESOURCE.GetGlobalTimeResponse.getDefaultInstance());
        getGlobalTime(request, control);
        // Blocks until the reply or the error arrives.
        return (TIMESOURCE.GetGlobalTimeResponse) control.getResponse();
    }
}
