/*
 * Keeps a short-lived snapshot of the clients known to the metrics service, built by polling
 * client metrics and merging them with registry descriptions of CLIENT, S3_PROXY and NFS_PROXY
 * services. Each public query first calls refreshClients, which fetches again only when the
 * snapshot is at least the time-to-live old (default 10 s), and then reads the current map. The
 * map reference is replaced as a whole, and each query reads it once, so a query sees either the
 * old or the new snapshot. Results are new messages built from the stored builders.
 */
package com.peldavik.api;

import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.MetricsDataSource;
import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl.Scope;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRREGISTRY.GetServicesRequest;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.MGMTAPI.Client;
import com.peldavik.proto.Metrics.MetricStream;
import com.peldavik.proto.MetricsDataSource.PollRequest;
import com.peldavik.proto.MetricsDataSource.PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Cache for client list fetched from Metrics service. */
public class ClientListCache {

    private static final TimeConstant timeToLive =
            new TimeConstant("clientListCache.timeToLive", 10L, TimeUnit.SECONDS);

    /**
     * Built once and reused for every registry call; it asks for the three client-like service
     * types.
     */
    private static final DIRREGISTRY.GetServicesRequest servicesRequest =
            DIRREGISTRY.GetServicesRequest.newBuilder()
                    .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT)
                    .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.S3_PROXY)
                    .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.NFS_PROXY)
                    .build();

    /**
     * Volatile so that a map swapped in by a refresh on one thread is seen by readers on other
     * threads.
     */
    private volatile TreeMap<String, MGMTAPI.Client.Builder> clients = new TreeMap<>();

    // Shared with synchronized (this).
    private volatile long lastRefreshTime = 0L;

    private final DIRREGISTRYServiceClient registryClient;
    private final MetricsDataSourceServiceClient metricsClient;

    public ClientListCache(
            DIRREGISTRYServiceClient registryClient,
            MetricsDataSourceServiceClient metricsClient) {
        this.registryClient = registryClient;
        this.metricsClient = metricsClient;
    }

    /**
     * @param volumeUuidsToSearchFor set of volume UUIDs to search
     * @return map volume UUID -> list of MGMT_API clients having a mount to this volume.
     */
    public Map<String, List<MGMTAPI.Client>> getClientMetricsForVolume(
            Set<String> volumeUuidsToSearchFor) throws PBRPCException {
        // Nothing to look up without volume UUIDs
        if (volumeUuidsToSearchFor == null || volumeUuidsToSearchFor.isEmpty()) {
            return Collections.emptyMap();
        }
        // if list is expired, re-fetch it
        refreshClients();
        HashMap<String, List<MGMTAPI.Client>> clientsByVolumeUuid = new HashMap<>();
        for (Map.Entry<String, MGMTAPI.Client.Builder> clientBuilderEntry : clients.entrySet()) {
            MGMTAPI.Client.Builder clientBuilder = clientBuilderEntry.getValue();
            if (clientBuilder.getMountedVolumeUuidBytes().isEmpty()) {
                // Client does not have any mounts, skip to next
                continue;
            }
            // volume UUID list is a space-separated list
            String[] uuids = clientBuilder.getMountedVolumeUuid().split("\\s+");
            for (String uuid : uuids) {
                // add a new reference for each volume the client is part of.
                if (volumeUuidsToSearchFor.contains(uuid)) {
                    List<MGMTAPI.Client> clientsPerVolume =
                            clientsByVolumeUuid.get(uuid);
                    if (clientsPerVolume == null) {
                        clientsPerVolume = new ArrayList<>();
                    }
                    // Each match builds a separate message from the builder, so a client that
                    // mounts two searched volumes appears once under each.
                    clientsPerVolume.add(clientBuilder.build());
                    clientsByVolumeUuid.put(uuid, clientsPerVolume);
                }
            }
        }
        return clientsByVolumeUuid;
    }

    public int getClientCount() throws PBRPCException {
        refreshClients();
        return clients.size();
    }

    /**
     * Fetch the list of MGMT_API clients from metrics service.
     * @param volumeUuidsToSearchFor if not empty, then included clients that have mounts must
     *     mount at least one of the volumes in the set.
     * @return potentially cached list of clients
     */
    public List<MGMTAPI.Client> getClientList(Set<String> volumeUuidsToSearchFor) throws PBRPCException {
        // if list is expired, re-fetch it
        refreshClients();
        List<MGMTAPI.Client> clientsList = new ArrayList<>();
        for (Map.Entry<String, MGMTAPI.Client.Builder> clientBuilderEntry : clients.entrySet()) {
            MGMTAPI.Client.Builder clientBuilder = clientBuilderEntry.getValue();
            if (volumeUuidsToSearchFor == null
                    || volumeUuidsToSearchFor.isEmpty()
                    || clientBuilder.getMountedVolumeUuidBytes().isEmpty()
                    // Only add the client to the list if its mount set includes one of the desired
                    // volumes.
                    || mountsAnyOf(volumeUuidsToSearchFor, clientBuilder.getMountedVolumeUuid())) {
                clientsList.add(clientBuilder.build());
            }
        }
        return clientsList;
    }

    /**
     * The timestamp is claimed inside the lock before fetching, so concurrent callers within the
     * time-to-live return at once with the current map. For example, with a TTL of 10000 ms and a
     * last refresh at 0, a call at 12000 fetches and a call at 15000 does not. If the fetch
     * throws, the claimed timestamp stays, so the next attempt waits for a full TTL.
     */
    private void refreshClients() throws PBRPCException {
        synchronized (this) {
            if ((Clock.currentTimeMillis() - lastRefreshTime) < timeToLive.getInMs()) {
                return;
            }
            lastRefreshTime = Clock.currentTimeMillis();
        }
        ClientMetricsParser metricsParser =
                pollMetrics(MetricContants.ClientMetric.getMetricNamesForClientList());
        Map<String, MGMTAPI.ServiceDescription> serviceDescriptionsMap =
                fetchServiceDescriptions();
        clients = metricsParser.mergeWithServiceDescriptions(serviceDescriptionsMap);
        // Resetting after the fetch makes the time-to-live count from when the new map was
        // published.
        this.lastRefreshTime = Clock.currentTimeMillis();
    }

    /**
     * Requests stream responses with derived metrics and no descriptions, and feeds every stream
     * into one parser. The loop reads responses until one is no longer marked for reuse.
     */
    private ClientMetricsParser pollMetrics(List<String> requestedMetricNames) throws PBRPCException {
        MetricsDataSource.PollRequest.Builder pollRequestBuilder =
                MetricsDataSource.PollRequest.newBuilder()
                        .setUseStreamResponse(true)
                        .setSendDerivedMetrics(true)
                        .setSendDescriptions(false)
                        .addAllMetric(requestedMetricNames);
        ClientMetricsParser metricsParser = new ClientMetricsParser();
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            RpcControl control =
                    RpcControl.create(MetricsDataSource.PollResponse.getDefaultInstance());
            metricsClient.poll(pollRequestBuilder.build(), control);
            RpcResponse pollResponse = null;
            // Client metrics can only be in stream responses.
            do {
                pollResponse = control.getResponseObject();
                for (Metrics.MetricStream stream
                        : ((MetricsDataSource.PollResponse) pollResponse.getMessage()).getStreamList()) {
                    metricsParser.convertMetrics(stream);
                }
            } while (pollResponse.isReuse());
        }
        return metricsParser;
    }

    /**
     * Builds descriptions keyed by service UUID, skipping services with an empty status server IP.
     * The fingerprint is copied only when the registry entry has one.
     */
    private Map<String, MGMTAPI.ServiceDescription> fetchServiceDescriptions() {
        HashMap<String, MGMTAPI.ServiceDescription> serviceDescriptionMap = new HashMap<>();
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            for (DIRREGISTRY.ServiceDescription description :
                    registryClient.getServices(servicesRequest).getServiceList()) {
                // Skip services without a status server address.
                if (description.getStatusServer().getIpAddress().isEmpty()) {
                    continue;
                }
                MGMTAPI.ServiceDescription.Builder serviceDescriptionBuilder =
                        MGMTAPI.ServiceDescription.newBuilder();
                serviceDescriptionBuilder
                        .setServiceUuidBytes(description.getServiceUuidBytes())
                        .setServiceNameBytes(description.getHostnameBytes())
                        .setServiceType(ProtoConverter.toServiceType(description.getServiceType()))
                        .setLastSeenTimestampMs(description.getLastSeenTimestampMs())
                        .setIsAvailable(description.getIsAvailable())
                        .setIsRegistered(description.getIsRegistered())
                        .setRdmaEnabled(description.getRdmaEnabled())
                        .setStatusServer(ProtoConverter.toNetworkEndpoint(description.getStatusServer()));
                if (description.hasX509CertificateFingerprint()) {
                    serviceDescriptionBuilder.setX509CertificateFingerprintBytes(
                            description.getX509CertificateFingerprintBytes());
                }
                serviceDescriptionMap.put(
                        description.getServiceUuid(), serviceDescriptionBuilder.build());
            }
        }
        return serviceDescriptionMap;
    }

    /**
     * @param volumeUuids set of volume UUIDs
     * @param volumeUuidsList string containing space-separated volume UUIDs.
     * @return true if set has at least one UUID present in the string
     */
    private static boolean mountsAnyOf(Set<String> volumeUuids, String volumeUuidsList) {
        if (volumeUuids == null || volumeUuids.isEmpty()) {
            return false;
        }
        if (Strings.isNullOrEmpty(volumeUuidsList)) {
            return false;
        }
        for (String uuid : volumeUuids) {
            if (volumeUuidsList.contains(uuid)) {
                return true;
            }
        }
        return false;
    }
}
