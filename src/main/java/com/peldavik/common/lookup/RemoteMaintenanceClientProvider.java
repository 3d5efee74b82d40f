/*
 * Builds a client for the maintenance service of a given server, over a channel from the factory
 * supplied at construction.
 */
package com.peldavik.common.lookup;

import com.google.common.collect.Lists;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.REMOTEMAINTENANCEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;

/** Creates clients of the maintenance service of the service a maintenance task runs on. */
public class RemoteMaintenanceClientProvider {
    private final ChannelFactory channelFactory;

    public RemoteMaintenanceClientProvider(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    public REMOTEMAINTENANCEServiceClient getClient(ServerContext service) {
        // Each call opens a new channel and client, addressed only by the service's prefixed name,
        // with INFINITELY retry behavior; nothing is cached.
        return new REMOTEMAINTENANCEServiceClient(channelFactory.createChannel(
                Lists.newArrayList(service.getPrefixedName()), RetryOptions.RetryBehavior.INFINITELY));
    }
}
