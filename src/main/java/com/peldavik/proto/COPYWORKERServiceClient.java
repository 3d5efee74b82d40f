package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;


/**
 * Client side of the COPYWORKER RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class COPYWORKERServiceClient {

    private final RpcChannel channel;

    public COPYWORKERServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void startCopy(COPYWORKER.StartCopyRequest request, RpcControl control) {
        // The interface id comes from the skeleton's Declaration (30), so client and server share
        // a single constant. The procedure ids 1 to 4 still have to match call() there by hand.
        channel.send(COPYWORKERServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void cancelCopy(COPYWORKER.CancelCopyRequest request, RpcControl control) {
        channel.send(COPYWORKERServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public COPYWORKER.CancelCopyResponse cancelCopy(COPYWORKER.CancelCopyRequest request) throws PBRPCException {
        // Built from CancelCopyResponse's default instance so the reply is parsed as that type,
        // which the cast on the return relies on.
        RpcControl control = RpcControl.create(COPYWORKER.CancelCopyResponse.getDefaultInstance());
        cancelCopy(request, control);
        return (COPYWORKER.CancelCopyResponse) control.getResponse();
    }

    public void getCopyStatus(COPYWORKER.GetCopyStatusRequest request, RpcControl control) {
        channel.send(COPYWORKERServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public COPYWORKER.GetCopyStatusResponse getCopyStatus(COPYWORKER.GetCopyStatusRequest request) throws PBRPCException {
        RpcControl control = RpcControl.create(COPYWORKER.GetCopyStatusResponse.getDefaultInstance());
        getCopyStatus(request, control);
        return (COPYWORKER.GetCopyStatusResponse) control.getResponse();
    }

    public void getAllCopyJobs(COPYWORKER.GetAllCopyJobsRequest request, RpcControl control) {
        channel.send(COPYWORKERServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }
}
