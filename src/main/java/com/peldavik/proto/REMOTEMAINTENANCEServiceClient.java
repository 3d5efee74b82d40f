/*
 * Turns each of six calls into a send on the channel addressed to the REMOTEMAINTENANCE interface
 * id, with procedure ids 1 to 6, the same ids that the skeleton's call() dispatches on. Every
 * method passes null for the data buffers and RpcChannel.DEFAULT for the response data size, and
 * results come back only through the given RpcControl.
 */
package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

/**
 * Client side of the REMOTEMAINTENANCE RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class REMOTEMAINTENANCEServiceClient {

    /**
     * The channel is the only state, and all six methods share it.
     */
    private final RpcChannel channel;

    public REMOTEMAINTENANCEServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void catchUpSegment(REMOTEMAINTENANCE.CatchUpSegmentRequest request, RpcControl control) {
        // Procedure id 1 must stay in step with case 1 of the skeleton's call(). If only one side
        // changes, the request reaches another handler's cast or is rejected as INVALID_PROC_ID.
        channel.send(REMOTEMAINTENANCEServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void rebuildObject(REMOTEMAINTENANCE.RebuildObjectRequest request, RpcControl control) {
        channel.send(REMOTEMAINTENANCEServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void rebuildStripes(REMOTEMAINTENANCE.RebuildStripesRequest request, RpcControl control) {
        channel.send(REMOTEMAINTENANCEServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void checkConsistency(REMOTEMAINTENANCE.CheckConsistencyRequest request, RpcControl control) {
        channel.send(REMOTEMAINTENANCEServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void mergeUnderlayVersion(REMOTEMAINTENANCE.MergeUnderlayVersionRequest request, RpcControl control) {
        channel.send(REMOTEMAINTENANCEServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void convertFile(REMOTEMAINTENANCE.ConvertFileRequest request, RpcControl control) {
        // 6 is the highest id the skeleton accepts. A new procedure also needs cases in call(),
        // getProcName and getRequestMessageForProc.
        channel.send(REMOTEMAINTENANCEServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }
}
