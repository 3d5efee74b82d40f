package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;


/**
 * Client side of the STORAGESERVICEMANAGEMENT RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class STORAGESERVICEMANAGEMENTServiceClient {

    /**
     * This class keeps no state besides the channel.
     */
    private final RpcChannel channel;

    public STORAGESERVICEMANAGEMENTServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void checkObject(STORAGESERVICEMANAGEMENT.CheckObjectRequest request, RpcControl control) {
        // The procedure ids here are 1, 2, 4, 6 and 7. Ids 3 and 5 have no case in the skeleton,
        // so a request sent with them is answered with INVALID_PROC_ID.
        channel.send(STORAGESERVICEMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void repairObject(STORAGESERVICEMANAGEMENT.RepairObjectRequest request, RpcControl control) {
        channel.send(STORAGESERVICEMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getFileMetadata(STORAGESERVICEMANAGEMENT.GetFileMetadataRequest request, RpcControl control) {
        channel.send(STORAGESERVICEMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void deleteReplica(STORAGESERVICEMANAGEMENT.DeleteReplicaRequest request, RpcControl control) {
        channel.send(STORAGESERVICEMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getStripeMetadataDump(STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest request, RpcControl control) {
        channel.send(STORAGESERVICEMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpResponse getStripeMetadataDump(STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest request) throws PBRPCException {
        // This is the blocking form. The prototype's type must match the cast on the return line.
        RpcControl control = RpcControl.create(STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpResponse.getDefaultInstance());
        getStripeMetadataDump(request, control);
        // The cast matches the prototype given to RpcControl.create above.
        return (STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpResponse) control.getResponse();
    }
}
