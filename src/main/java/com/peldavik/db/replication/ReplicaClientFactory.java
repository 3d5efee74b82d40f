/*
 * Creates a replication service client for one replica device over a FIFO channel, which the
 * shared channel factory opens to the replica's qualified id.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBREPLICATIONServiceClient;
import com.peldavik.rpc.ChannelFactory;

public class ReplicaClientFactory {
    private final ChannelFactory channelFactory;

    public ReplicaClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    public DBREPLICATIONServiceClient createClient(DeviceId replica) {
        return new DBREPLICATIONServiceClient(this.channelFactory.createFifoChannel(replica.getQualifiedId()));
    }
}
