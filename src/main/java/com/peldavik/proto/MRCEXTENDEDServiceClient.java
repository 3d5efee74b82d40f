package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MRCEXTENDED RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MRCEXTENDEDServiceClient {

    private final RpcChannel channel;

    public MRCEXTENDEDServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getOrCreateDirectory(MRCEXTENDED.GetOrCreateDirectoryRequest request, RpcControl control) {
        // The interface id comes from MRCEXTENDEDServiceSkeleton.Declaration. The procedure ids 1
        // to 3 are fixed here and must match that skeleton's routing.
        channel.send(MRCEXTENDEDServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void createTmpFile(MRCEXTENDED.CreateTmpFileRequest request, RpcControl control) {
        channel.send(MRCEXTENDEDServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setMetadata(MRCEXTENDED.SetMetadataRequest request, RpcControl control) {
        channel.send(MRCEXTENDEDServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCEXTENDED.SetMetadataResponse setMetadata(MRCEXTENDED.SetMetadataRequest request) {
        // Only setMetadata has a waiting overload. @SneakyThrows lets the checked exception from
        // getResponse out undeclared. The cast holds because the control was built with
        // SetMetadataResponse.
        RpcControl control = RpcControl.create(MRCEXTENDED.SetMetadataResponse.getDefaultInstance());
        setMetadata(request, control);
        return (MRCEXTENDED.SetMetadataResponse) control.getResponse();
    }
}
