package com.peldavik.common.lookup;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.rpc.RetryOptions;

/** Creates clients of the metadata service that holds a volume. */
public class ProgressReporter {
    private final ConnectionFactory connectionFactory;

    public ProgressReporter(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * This makes a new channel and a new client on each call.
     */
    public MRCLOWLEVELServiceClient createLowLevelClient(VolumeId volumeId,
            RetryOptions.RetryBehavior retryBehavior) {
        return new MRCLOWLEVELServiceClient(
                connectionFactory.createChannel(volumeId.getPrefixedName(), retryBehavior));
    }

    /** The low-level client of the volume with the given uuid. */
    public MRCLOWLEVELServiceClient getMrcClient(String volumeUuid,
            RetryOptions.RetryBehavior retryBehavior) {
        // Only wraps the uuid in a VolumeId, so both overloads reach the same target.
        return createLowLevelClient(new VolumeId(volumeUuid), retryBehavior);
    }

    /**
     * The management client of the volume, for maintenance requests: they set their own retry
     * options on each call.
     */
    public MRCMANAGEMENTServiceClient locate(VolumeId volumeId) {
        // INFINITELY is only the channel's behavior. A call that sets no retry options of its own
        // retries under it.
        return connectionFactory.getVolumeManagementClient(volumeId.getPrefixedName(),
                RetryOptions.RetryBehavior.INFINITELY);
    }

    /**
     * Same target as the low-level client, with the caller's retry behavior.
     */
    public MRCEXTENDEDServiceClient createExtendedClient(VolumeId volumeId,
            RetryOptions.RetryBehavior retryBehavior) {
        return new MRCEXTENDEDServiceClient(
                connectionFactory.createChannel(volumeId.getPrefixedName(), retryBehavior));
    }
}
