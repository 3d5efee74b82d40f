/*
 * Builds storage service, replication and management RPC clients by turning targets into their
 * prefixed names and asking the wrapped ChannelFactory for a channel to them. Most methods ask for
 * infinite retries. Methods that take a RetryBehavior pass it through, and the FIFO replication
 * client and the test client use dedicated channel kinds that get no retry setting here.
 */
package com.peldavik.common.lookup;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.rpc.RetryOptions;
import com.google.common.collect.Lists;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceClient;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceClient;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.TargetResolver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Simplifies creating a service client given a set of targets, delegating the channel creation to
 * the underlying channel factory.
 */
public class ServiceClientFactory {

  private final ChannelFactory channelFactory;

  public ServiceClientFactory(ChannelFactory channelFactory) {
    this.channelFactory = channelFactory;
  }

  public TargetResolver getRpcTargetResolver() {
    return channelFactory.getRpcTargetResolver();
  }

  public STORAGESERVICEServiceClient createServiceClient(Collection targets) {
    ArrayList<String> addresses = Lists.newArrayList();
    // Every element must be a DeviceTarget, or the cast throws ClassCastException; all names go to
    // one channel in the collection's iteration order.
    targets.forEach(target -> {
      addresses.add(((DeviceTarget) target).getPrefixedName());
    });
    return new STORAGESERVICEServiceClient(
        channelFactory.createChannel(addresses, RetryOptions.RetryBehavior.INFINITELY));
  }

  public STORAGESERVICEServiceClient createServiceClientForDevice(DeviceTarget t) {
    return new STORAGESERVICEServiceClient(
      channelFactory.createChannel(Lists.newArrayList(t.getPrefixedName()), RetryOptions.RetryBehavior.INFINITELY));
  }

  /**
   * Takes a ServerContext rather than a DeviceTarget, so any context with a prefixed name can be
   * targeted with a caller-chosen retry behavior.
   */
  public STORAGESERVICEServiceClient createServiceClientForBehavior(ServerContext t, RetryOptions.RetryBehavior retryCount) {
    return new STORAGESERVICEServiceClient(
      channelFactory.createChannel(Lists.newArrayList(t.getPrefixedName()), retryCount));
  }

  public STORAGESERVICEREPLICATIONServiceClient createReplicationClient(DeviceTarget t) {
    return new STORAGESERVICEREPLICATIONServiceClient(
        channelFactory.createChannel(Lists.newArrayList(t.getPrefixedName()), RetryOptions.RetryBehavior.INFINITELY));
  }

  public STORAGESERVICEREPLICATIONServiceClient createFifoReplicationClient(DeviceTarget t) {
    // A FIFO channel to a single target, with no retry behavior passed.
    return new STORAGESERVICEREPLICATIONServiceClient(
        channelFactory.createFifoChannel(t.getPrefixedName()));
  }

  public STORAGESERVICEMANAGEMENTServiceClient createManagementClient(DeviceTarget t) {
    // Same as createManagementClientForBehavior with infinite retries.
    return createManagementClientForBehavior(t, RetryOptions.RetryBehavior.INFINITELY);
  }

  public STORAGESERVICEMANAGEMENTServiceClient createManagementClientForId(long deviceId, RetryOptions.RetryBehavior retryCount) {
    // Only an id is known, so a DeviceTarget typed DATA_DEVICE is built to obtain the prefixed
    // name.
    return createManagementClientForBehavior(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE), retryCount);
  }

  public STORAGESERVICEMANAGEMENTServiceClient createManagementClientForBehavior(DeviceTarget t, RetryOptions.RetryBehavior r) {
    return new STORAGESERVICEMANAGEMENTServiceClient(
        channelFactory.createChannel(Arrays.asList(t.getPrefixedName()), r));
  }

  public STORAGESERVICEServiceClient createTestClient(InetSocketAddress socketAddress) {
    // Connects straight to a socket address, with no target name or retry behavior given.
    return new STORAGESERVICEServiceClient(
        channelFactory.createDirectChannelForTest(socketAddress));
  }
}
