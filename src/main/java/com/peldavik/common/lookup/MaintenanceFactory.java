package com.peldavik.common.lookup;

import com.google.common.collect.Lists;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MAINTENANCEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;

/**
 * Creates the clients of maintenance tasks: the registry's maintenance API and the maintenance
 * service of the service that runs a task.
 */
public class MaintenanceFactory {
    private final ChannelFactory channelFactory;

    public MaintenanceFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /** The maintenance API the registry serves. */
    public MAINTENANCEAPIServiceClient createMaintenanceClient(RetryOptions.RetryBehavior retryBehavior) {
        // The registry target is fixed here. Only the retry behavior comes from the caller.
        return new MAINTENANCEAPIServiceClient(
                channelFactory.createChannel(ChannelFactory.REGISTRY_RPC_TARGET, retryBehavior));
    }

    /** The maintenance service of the given target; a request is tried once per endpoint. */
    public MAINTENANCEServiceClient getClient(String target) {
        // The retry behavior is fixed here and the caller cannot choose it, unlike in
        // createMaintenanceClient.
        return new MAINTENANCEServiceClient(channelFactory.createChannel(
                Lists.newArrayList(target), RetryOptions.RetryBehavior.ONCE_PER_TARGET));
    }

    /** The maintenance service of the metadata service that holds the volume. */
    public MAINTENANCEServiceClient getClientForVolume(VolumeId volumeId) {
        // The target is the volume's prefixed name, the same one the metadata clients use.
        return getClient(volumeId.getPrefixedName());
    }
}
