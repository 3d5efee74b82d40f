package com.peldavik.common.lookup;

import com.google.common.collect.Lists;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.MRCREPLICATIONServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcChannel;

/**
 * Creates clients of the metadata service that holds a volume, addressed by the volume's target
 * ("volume:" and the volume's uuid).
 */
public class ConnectionFactory {
    private final ChannelFactory channelFactory;

    public ConnectionFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /**
     * Each call makes a new channel and a new client. Nothing is cached here.
     */
    public MRCMANAGEMENTServiceClient getVolumeManagementClient(String volumeTarget,
            RetryOptions.RetryBehavior retryBehavior) {
        return new MRCMANAGEMENTServiceClient(createChannel(volumeTarget, retryBehavior));
    }

    /** A client of the volume replication service of the target, e.g. "volume:" and a volume's uuid. */
    public MRCREPLICATIONServiceClient getServiceClient(String target,
            RetryOptions.RetryBehavior retryBehavior) {
        return new MRCREPLICATIONServiceClient(createChannel(target, retryBehavior));
    }

    /** A channel to the service of the target, e.g. "volume:" and a volume's uuid. */
    RpcChannel createChannel(String target, RetryOptions.RetryBehavior retryBehavior) {
        // The channel gets a list that holds exactly this one target. Every client this class
        // makes goes through here.
        return channelFactory.createChannel(Lists.newArrayList(target), retryBehavior);
    }
}
