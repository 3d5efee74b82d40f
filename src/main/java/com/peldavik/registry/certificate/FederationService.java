/*
 * Keeps the federation's cluster configurations in the database and serves the federation RPCs.
 * start schedules a periodic poll that first stores this cluster's own configuration, then sends
 * an asynchronous getClusters request to each other known cluster. Each reply goes through
 * ClusterPollCallback into markLocal, which saves the returned entries. addCluster and
 * joinFederation form the join handshake: the joining side calls addCluster on a member, which
 * stores the caller and returns its list. Remote clients are cached per cluster UUID, and shutdown
 * works only after start has run.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.FEDERATION;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.FEDERATION.AddClusterRequest;
import com.peldavik.proto.FEDERATION.AddClusterResponse;
import com.peldavik.proto.FEDERATION.GetClustersRequest;
import com.peldavik.proto.FEDERATION.GetClustersResponse;
import com.peldavik.proto.FEDERATION.GetRegistryRequest;
import com.peldavik.proto.FEDERATION.GetRegistryResponse;
import com.peldavik.proto.FEDERATION.JoinFederationRequest;
import com.peldavik.proto.FEDERATION.JoinFederationResponse;
import com.peldavik.proto.FEDERATION.LeaveFederationRequest;
import com.peldavik.proto.FEDERATION.RemoteClusterConfiguration;
import com.peldavik.proto.FEDERATION.RemoveClusterRequest;
import com.peldavik.proto.FEDERATION.RemoveClusterResponse;
import com.peldavik.proto.FEDERATIONServiceClient;
import com.peldavik.proto.FEDERATIONServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.accounting.ClusterInfo;
import com.peldavik.registry.database.accounting.FederationDatabase;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.rpc.RpcContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Federation service: keeps the configurations of the federated clusters and
 * periodically polls the remote clusters for their view of the federation.
 */
public class FederationService extends FEDERATIONServiceSkeleton {

    /**
     * Interval between two polls of the remote clusters.
     */
    private static final TimeConstant POLL_INTERVAL = new TimeConstant(
            "registry.federation.clusterPollInterval", 5, TimeUnit.MINUTES);

    private final NamedThreadPool threadPool;
    private final ChannelFactory channelFactory;
    private final FederationDatabase accounting;
    private final ClusterInfo clusterInfo;
    private final ConfigurationSource configurationSource;
    /**
     * Registry names of this cluster, copied from the constructor array into a new list; every
     * configuration built by buildLocalConfiguration advertises them.
     */
    private final List registries;
    private final AccessControl accessControl;
    /**
     * Maps a remote cluster UUID to its FEDERATIONServiceClient; it is filled lazily during
     * polling and reused on later rounds, and this class removes no entries.
     */
    private final Map clientsByUuid;
    /**
     * Assigned by start and null until then.
     */
    private ScheduledFuture pollTask;

    public FederationService(NamedThreadPool threadPool, ChannelFactory channelFactory,
            FederationDatabase accounting, ClusterInfo clusterInfo,
            ConfigurationSource configurationSource, String[] registries, 
            AccessControl accessControl) {

        this.threadPool = threadPool;
        this.accounting = accounting;
        this.clusterInfo = clusterInfo;
        this.configurationSource = configurationSource;
        this.registries = Lists.newArrayList(registries);
        this.clientsByUuid = Maps.newHashMap();
        this.channelFactory = channelFactory;
        this.accessControl = accessControl;
    }

    public void start() {
        // The first poll runs 30 * 1000 ms, that is 30 seconds, after start, and then once every
        // POLL_INTERVAL, declared above as 5 minutes.
        this.pollTask = threadPool.schedulePeriodic(new ClusterPoller(this),
                30 * 1000, POLL_INTERVAL.getInMs());
    }

    public void shutdown() {
        // Requires start to have run, since pollTask is only assigned there; passing true lets a
        // poll that is already running be interrupted.
        this.pollTask.cancel(true);
    }

    /**
     * Only sends the requests: replies arrive later through ClusterPollCallback, so this method
     * returns before any remote result is stored.
     */
    final void pollRemoteClusters() {
        Collection knownClusters = null;
        String id = null;
        try {
            updateLocalConfiguration();
            knownClusters = accounting.getConfigurations();
            id = clusterInfo.getClusterUuid();
        } catch (ErrorResponseException e) {
            // If storing this cluster's configuration or reading the known clusters fails, the
            // whole round is skipped and the next scheduled run tries again.
            return;
        }
        for (Iterator it = knownClusters.iterator(); it.hasNext();) {
            FEDERATION.RemoteClusterConfiguration remoteCluster = (FEDERATION.RemoteClusterConfiguration) it
                    .next();
            // Skip the local cluster
            if (remoteCluster.getUuid().equals(id)) {
                continue;
            }

            FEDERATIONServiceClient client = (FEDERATIONServiceClient) clientsByUuid
                    .get(remoteCluster.getUuid());
            // On the first poll of this UUID, a client is built over all registries the remote
            // cluster advertised, each prefixed for direct addressing; for example, reg1 and reg2
            // become direct:reg1 and direct:reg2.
            if (client == null) {
                List directRegistries = Lists.newArrayList();
                for (Iterator registryIt = remoteCluster.getRegistryList()
                        .iterator(); registryIt.hasNext();) {
                    String name = (String) registryIt.next();
                    directRegistries.add("direct:" + name);
                }

                RpcChannel channel = channelFactory.createChannel(
                        directRegistries,
                        RetryOptions.RetryBehavior.INTERACTIVE);
                client = new FEDERATIONServiceClient(channel);
                // Later rounds reuse this cached channel even if the stored registry list for the
                // UUID changes afterwards.
                clientsByUuid.put(remoteCluster.getUuid(), client);
            }
            // Each request gets its own RpcControl and callback, so every reply is tied to the
            // cluster it was sent to.
            RpcControl rpcControl = new RpcControl(
                    FEDERATION.GetClustersResponse.getDefaultInstance());
            rpcControl.setDefaultExecutorListener(new ClusterPollCallback(this,
                    remoteCluster));
            // A failure is logged per cluster by the callback and does not stop polling of the
            // remaining clusters.
            client.getClusters(
                    FEDERATION.GetClustersRequest.getDefaultInstance(), rpcControl);
        }
    }

    /**
     * Saves a freshly built configuration of this cluster with the local flag set, which refreshes
     * its timestamp on every poll.
     */
    void updateLocalConfiguration() throws ErrorResponseException {
        FEDERATION.RemoteClusterConfiguration remoteConfig = buildLocalConfiguration();
        accounting.saveConfiguration(remoteConfig, true);
    }

    /**
     * Saves every entry, setting the flag only where the UUID equals localClusterId; a null id
     * matches nothing, so then all entries are saved with false. Synchronized, so poll replies and
     * joinFederation calls store one at a time.
     */
    synchronized void markLocal(List clusters,
            String localClusterId) {
        for (Iterator it = clusters.iterator(); it
                .hasNext();) {
            FEDERATION.RemoteClusterConfiguration cluster = 
                    (FEDERATION.RemoteClusterConfiguration) it.next();
            boolean isLocal = cluster.getUuid().equals(localClusterId);
            accounting.saveConfiguration(cluster, isLocal);
        }
    }

    /**
     * Stores the configuration of the requesting cluster and returns all known
     * clusters.
     */
    @Override
    public void addCluster(FEDERATION.AddClusterRequest request, RpcContext context)
            throws ErrorResponseException {

        // The license gate is checked before the caller's permission.
        if (!FeatureConstants.FEATURE_FEDERATION.isEnabled()) {
            throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED,
                    "Federation is not enabled for the configured license");
        }
        accessControl.authorize(context).checkPermission(Permission.FEDERATION_MANAGE);

        // The requesting cluster's entry is stored with the flag off.
        accounting.saveConfiguration(request.getCluster(), false);

        // Read after the save; the reply carries every configuration the database returns.
        Collection knownClusters = accounting
                .getConfigurations();
        context.sendResponse(
                FEDERATION.AddClusterResponse.newBuilder()
                        .addAllCluster(knownClusters).build(), null);
    }

    @Override
    public void getClusters(FEDERATION.GetClustersRequest request, RpcContext context) {
        // User callers need the manage permission; any other caller must be a service.
        if (accessControl.isUserRequest(context)) {
            accessControl.authorize(context).checkPermission(Permission.FEDERATION_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }
        Collection knownClusters = accounting
                .getConfigurations();
        // thisClusterUuid lets the caller tell which entry in the list describes the responder;
        // ClusterPollCallback passes it to markLocal.
        context.sendResponse(
                FEDERATION.GetClustersResponse.newBuilder()
                        .setThisClusterUuid(clusterInfo.getClusterUuid())
                        .addAllCluster(knownClusters).build(), null);
    }

    @Override
    public void getRegistry(FEDERATION.GetRegistryRequest request, RpcContext context) {
        // Only services may ask; the reply lists the registries stored for the requested cluster
        // UUID.
        ServiceAccessControl.allowOnlyServices(context);
        Collection clusterUuids = accounting.getRegistries(request
                .getClusterUuid());
        context.sendResponse(
                FEDERATION.GetRegistryResponse.newBuilder().addAllRegistry(
                        clusterUuids).build(), null);
    }

    @Override
    public void joinFederation(FEDERATION.JoinFederationRequest request, RpcContext context)
            throws ErrorResponseException {
        if (!FeatureConstants.FEATURE_FEDERATION.isEnabled()) {
            throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED,
                    "Federation is not enabled for the configured license");
        }
        accessControl.authorize(context).checkPermission(Permission.FEDERATION_MANAGE);

        // The registries from the request are used as given, and this client is not cached in
        // clientsByUuid.
        RpcChannel remoteChannel = channelFactory.createChannel(
                request.getRegistryList(),
                RetryOptions.RetryBehavior.INTERACTIVE);
        FEDERATIONServiceClient client = new FEDERATIONServiceClient(
                remoteChannel);
        FEDERATION.RemoteClusterConfiguration myConfiguration = buildLocalConfiguration();
        // Blocking call: the remote member stores this cluster through its addCluster and returns
        // the configurations it knows.
        FEDERATION.AddClusterResponse remoteClusters = client
                .addCluster(FEDERATION.AddClusterRequest.newBuilder().setCluster(
                        myConfiguration)
                        .build());
        // Passing null marks none of the returned entries as local.
        markLocal(remoteClusters.getClusterList(), null);
        context.sendResponse(
                FEDERATION.JoinFederationResponse.getDefaultInstance(), null);
    }

    private FEDERATION.RemoteClusterConfiguration buildLocalConfiguration()
            throws ErrorResponseException {
        // Built fresh on each call from the cluster UUID, the cluster name in the system
        // configuration, the registries given at construction, and the current time as the
        // last-modified timestamp.
        FEDERATION.RemoteClusterConfiguration remoteCluster = FEDERATION.RemoteClusterConfiguration
                .newBuilder()
                .setUuid(clusterInfo.getClusterUuid())
                .setName(
                        configurationSource.getSystemConfiguration(null)
                                .getClusterConfiguration().getClusterName())
                .addAllRegistry(registries)
                .setLastModifiedTimestampMillis(System.currentTimeMillis())
                .build();
        return remoteCluster;
    }

    @Override
    public void removeCluster(FEDERATION.RemoveClusterRequest request,
            RpcContext context) {
        // Only the manage permission is checked before the entry for the given UUID is deleted.
        accessControl.authorize(context).checkPermission(Permission.FEDERATION_MANAGE);

        accounting.removeConfiguration(request.getUuid());
        context.sendResponse(
                FEDERATION.RemoveClusterResponse.getDefaultInstance(), null);
    }

    @Override
    public void leaveFederation(FEDERATION.LeaveFederationRequest request,
            RpcContext context) throws IOException {
        accessControl.authorize(context).checkPermission(Permission.FEDERATION_MANAGE);
        throw new IOException("Not implemented yet");
    }
}
