/*
 * Turns service UUIDs, service names, registry device IDs, volume UUIDs, the registry replica set
 * and external storage locations into RESOLVER.NetworkEndpoint lists for a given client address.
 * Device lookups find the device's content entry of the wanted type and then resolve that
 * service's endpoints. buildEndpoints decides per address whether to encrypt and whether to use
 * RDMA, from the configured network pairs and the force flags. The public resolve methods record
 * their outcomes in one LookupHistory owned by this instance, and renderHtml prints that history
 * after the connection selector's configuration and the encrypted network pairs.
 */
package com.peldavik.registry.resolver;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.net.Subnet;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRREGISTRY.ServiceDescription;
import com.peldavik.proto.DIRREGISTRY.StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY.StorageDeviceState.Content;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation.LocationType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RESOLVER.ConnectionType;
import com.peldavik.proto.RESOLVER.QosSettings;
import com.peldavik.proto.RESOLVER.QosSettings.Builder;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.accounting.FederationDatabase;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.certificate.RegistryService;
import com.peldavik.registry.configuration.NetworkSettings;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;
import com.peldavik.statusserver.HtmlTable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.SneakyThrows;

/**
 * Resolves services, devices, volumes and registries to network endpoints.
 */
public class EndpointResolver {

    /**
     * Raw comparator used by resolveServices to sort service descriptions before endpoints are
     * built, so the outer list returned by resolveVolume follows this order rather than the order
     * of the volume's replicas.
     */
    private static final Comparator SERVICE_ORDER = new ServiceDescriptionComparator();
    /**
     * Incremented with a "uuid=<key>" label when a service UUID or name yields no endpoints, or
     * when resolveServices finds no description for a UUID.
     */
    private static final Counter2 UNRESOLVABLE_UUID_METRIC = new Counter2(
            "/registry/resolver/unresolvable_service_uuids",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of failed attempts to resolve a service UUID");
    /**
     * Incremented once per endpoint in buildEndpoints where both encryption and RDMA were chosen;
     * that endpoint is then built as TCP.
     */
    private static final Counter2 RDMA_ENCRYPTED_METRIC = new Counter2(
            "/registry/resolver/resolved_as_rdma_and_encrypted",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number number of a resolver result would be configured to enable both RDMA "
                    + "and encryption. This is not supported and will result in only "
                    + "encryption being enabled.");

    /**
     * Statuses that make resolveDeviceOfType throw ENTITY_NOT_FOUND instead of returning null;
     * resolveDevice and resolveVolume check only DECOMMISSIONED.
     */
    private static final Set<DIRDATAMODEL.StorageDevice.Status> NON_ACCESSIBLE_STATUSES = EnumSet.of(
            DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED,
            DIRDATAMODEL.StorageDevice.Status.REGENERATE);    

    /**
     * Source of volumes for resolveVolume.
     */
    private final VolumeDatabase volumeStore;
    /**
     * Supplies devices, service endpoints, failure-domain paths and service descriptions to nearly
     * every lookup here.
     */
    private final RegistryService deviceRegistry;
    /**
     * Supplies the registry replica set read by getRegistryReplicaTargets.
     */
    private final ReplicaSetSource serviceDirectory;
    /**
     * Fallback registry list for resolveExternalLocation when the location has no usable registry
     * list of its own.
     */
    private final FederationDatabase registryLocator;
    private final Table2<GLOBALCONFIGURATION.ExternalStorageLocation>
            externalStorageStore;
    /**
     * Picks one endpoint out of a list, both for selectEndpoint and for registry-device targets in
     * resolveTarget.
     */
    private final NetworkEndpointResolver connectionSelector;
    /**
     * Created by the constructor rather than passed in, so each resolver keeps its own history.
     */
    private final LookupHistory lookupHistory;
    /**
     * Source of the QoS settings and of the encrypted and RDMA network pairs.
     */
    private final NetworkSettings networkSettings;

    /**
     * When true, shouldEncrypt returns true for every address pair, but only while the encrypted
     * TLS feature is enabled; defaults to false.
     */
    private final BooleanConstant forceEncryptAllNetworks = new BooleanConstant(
            "registry.forceEncryptAllNetworks", false);
    /**
     * When true, shouldUseRdma returns true for every address pair, though buildEndpoints still
     * falls back to TCP where encryption is also chosen; defaults to false.
     */
    private final BooleanConstant forceRdmaOnAllNetworks = new BooleanConstant(
            "registry.forceRdmaOnAllNetworks", false);

    public EndpointResolver(VolumeDatabase volumeStore,
            RegistryService deviceRegistry, ReplicaSetSource serviceDirectory,
            Table2<GLOBALCONFIGURATION.ExternalStorageLocation> externalStorageStore,
            FederationDatabase registryLocator,
            NetworkEndpointResolver connectionSelector,
            NetworkSettings networkSettings) {
        this.volumeStore = volumeStore;
        this.deviceRegistry = deviceRegistry;
        this.serviceDirectory = serviceDirectory;
        this.networkSettings = networkSettings;
        this.externalStorageStore = externalStorageStore;
        this.registryLocator = registryLocator;
        this.connectionSelector = connectionSelector;
        this.lookupHistory = new LookupHistory();
    }

    /**
     * Returns the list of endpoints for the given service UUID or null if the UUID could not be
     * resolved.
     */
    @SuppressWarnings("unchecked")
    public List<RESOLVER.NetworkEndpoint> resolveServiceUuid(String serviceUuid,
            InetAddress clientAddress) throws ErrorResponseException {
        // A null and an empty endpoint list are both unresolvable; this path returns before the
        // history is touched, so only successful lookups are recorded here.
        List<DIRDATAMODEL.NetworkEndpoint> disks = deviceRegistry.getServiceEndpoints(serviceUuid);
        if (disks == null || disks.isEmpty()) {
            UNRESOLVABLE_UUID_METRIC.incrementLabeled("uuid=" + serviceUuid, 1);
            return null;
        }
        // An unparsable IP makes buildEndpoints throw, in which case nothing is recorded either.
        List<RESOLVER.NetworkEndpoint> result = buildEndpoints(serviceUuid, disks,
                clientAddress);
        lookupHistory.recordService(serviceUuid, result);
        return result;
    }

    /**
     * Returns the list of endpoints for the given host or null if it could not be
     * resolved.
     */
    @SuppressWarnings("unchecked")
    public List<RESOLVER.NetworkEndpoint> resolveServiceName(String serviceName, 
            InetAddress clientAddress) throws ErrorResponseException {
    	
    	// Same flow as resolveServiceUuid but through the local endpoint lookup; the name is also
    	// the key for the failure-domain path and is written into each endpoint's serviceUuid
    	// field.
    	List<DIRDATAMODEL.NetworkEndpoint> disks = deviceRegistry.getLocalServiceEndpoints(serviceName);
    	if (disks == null || disks.isEmpty()) {
    		UNRESOLVABLE_UUID_METRIC.incrementLabeled("uuid=" + serviceName, 1);
    		return null;
    	}
    	List<RESOLVER.NetworkEndpoint> result = buildEndpoints(serviceName, disks,
    			clientAddress);
    	lookupHistory.recordService(serviceName, result);
    	return result;
    }

    /**
     * Returns the list of endpoints for the given registry device ID or null if it could not be
     * resolved. Uses a locally saved registry entry from the database, so the entry may be out of
     * date. Throws if the device is decommissioned.
     */
    @SneakyThrows
    public List<RESOLVER.NetworkEndpoint> resolveDevice(long deviceId, InetAddress clientAddress) {
    	// The suffix keeps these history entries apart from resolveDeviceOfType's, e.g. device 42
    	// is recorded as "42 Registry Device in local DB" here and as "42 DIR_DEVICE" there.
    	String lookupId = Long.toString(deviceId) + " Registry Device in local DB";

    	// Reads the locally saved device entry, whereas resolveDeviceOfType and resolveVolume use
    	// loadDevice.
    	DIRDATAMODEL.StorageDevice storageDevice = deviceRegistry.getDevice(deviceId);
    	if (storageDevice == null) {
    		lookupHistory.recordDevice(lookupId, null);
    		return null;
    	} else if (storageDevice != null 
    			&& storageDevice.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
    		// The failure is recorded before throwing, so the history still shows a null result
    		// for the decommissioned device; a REGENERATE device does not throw here.
    		lookupHistory.recordDevice(lookupId, null);
    		throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
    				"Registry device " + deviceId + " has mode DECOMMISSIONED");
    	} else if (storageDevice == null || storageDevice.getContentCount() == 0) 
    	{
    		lookupHistory.recordDevice(lookupId, null);
    		return null;
    	}
    	
    	// Picks the UUID of the device's DIR_DEVICE content; null when the device has no such
    	// content.
    	String uuid = findDeviceContentUuid(storageDevice, DIRTYPES.ServiceOrDeviceType.DIR_DEVICE);
    	if (Strings.isNullOrEmpty(uuid)) {
    		lookupHistory.recordDevice(lookupId, null);
    		return null;
    	}
    	// The UUID goes through resolveServiceName, so the local endpoint lookup is used and the
    	// history gets both a service entry under the UUID and this device entry.
    	List<RESOLVER.NetworkEndpoint> result = resolveServiceName(uuid, clientAddress);
    	lookupHistory.recordDevice(lookupId, result);
    	return result;
    }
    
    
    /**
     * Returns the list of endpoints to access the service of the given type on the given device,
     * or null if it could not be resolved. Throws if the device is not accessible.
     */
    @SneakyThrows
    public List<RESOLVER.NetworkEndpoint> resolveDeviceOfType(long deviceId,
            DIRTYPES.ServiceOrDeviceType serviceReplicaType,
            InetAddress clientAddress) {
        // Example key: device 7 asked for METADATA_DEVICE is recorded as "7 METADATA_DEVICE".
        String lookupId = Long.toString(deviceId) + " " + serviceReplicaType.toString();

        DIRDATAMODEL.StorageDevice storageDevice = deviceRegistry.loadDevice(deviceId);
        if (storageDevice == null) {
            lookupHistory.recordDevice(lookupId, null);
            return null;
        }
        if (storageDevice != null && NON_ACCESSIBLE_STATUSES.contains(storageDevice.getDeviceStatus())) {
            lookupHistory.recordDevice(lookupId, null);
            // Covers both DECOMMISSIONED and REGENERATE; the status is put into the message, and
            // the null result is recorded before throwing.
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, 
            		"device %d is not accessible [mode: %s]", deviceId, storageDevice.getDeviceStatus());
        } else if (storageDevice == null || storageDevice.getContentCount() == 0) {
            lookupHistory.recordDevice(lookupId, null);
            return null;
        }
        // Null when the device has no content of the requested type, for example a data-only
        // device asked for METADATA_DEVICE.
        String uuid = findDeviceContentUuid(storageDevice, serviceReplicaType);

        if (Strings.isNullOrEmpty(uuid)) {
            // Storage devices exist and have no content! Return a null describing that
            lookupHistory.recordDevice(lookupId, null);
            return null;
        }

        // Uses the global endpoint lookup, unlike resolveDevice; a null from it is also recorded
        // under this device key.
        List<RESOLVER.NetworkEndpoint> result = resolveServiceUuid(uuid, clientAddress);
        lookupHistory.recordDevice(lookupId, result);
        return result;
    }

    /**
     * Resolves all metadata devices for a volume by volume UUID. Throws if the volume is missing,
     * deleted or only located on decommissioned devices.
     */
    public List<List<RESOLVER.NetworkEndpoint>> resolveVolume(String volumeUuid,
            InetAddress clientAddress) throws ErrorResponseException {
        // One metadata service UUID per live replica device that has metadata content, in replica
        // order and without removing duplicates.
        List<String> mdUuids = new ArrayList<>();

        // Missing and deleted volumes both give ENTITY_NOT_FOUND, with different messages, and are
        // recorded as null first.
        DIRDATAMODEL.FilesystemVolume volume = volumeStore.getVolume(volumeUuid);
        if (volume == null) {
            lookupHistory.recordVolume(volumeUuid, null);
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s not found", volumeUuid);
        } else if (volume.getDeleted()) {
            lookupHistory.recordVolume(volumeUuid, null);
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s is deleted", volumeUuid);
        }
        

        // Filter replicas on decommissioned devices.
        boolean allReplicasOnDecommissionedDevices = true;
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : volume.getReplicaList()) {
            DIRDATAMODEL.StorageDevice device = deviceRegistry.loadDevice(replica.getDeviceId());
            if (device == null) {
                // A replica pointing at a device that cannot be loaded aborts the whole resolution
                // as an internal error, without recording anything.
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "Volume %s has non-existing replica device id %d", volumeUuid,
                        replica.getDeviceId());
            }
            // Only DECOMMISSIONED devices are skipped; REGENERATE and all other statuses stay in.
            if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
                continue;
            }
            // Cleared by any live device even when it lacks metadata content: with two replicas,
            // one decommissioned and one live without metadata, the check below passes, mdUuids
            // stays empty and an empty list is returned.
            allReplicasOnDecommissionedDevices = false;
        
        
	        // find the containers uuids of devices
	        String uuid = findDeviceContentUuid(device, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE);
	        // A null UUID, when the device has no metadata content, is skipped like an
	        // empty one.
	        if (Strings.isNullOrEmpty(uuid)) {
	        	// Ignore -- all devices should have MD devices in them
	        	continue;
	        }
	        // Two replicas whose devices report the same metadata UUID add it twice and so produce
	        // two identical inner lists.
	        mdUuids.add(uuid);
        }
        
        // Also true for a volume with no replicas at all, since the loop never runs.
        if (allReplicasOnDecommissionedDevices) {
        	lookupHistory.recordVolume(volumeUuid, null);
        	throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Volume %s is exclusively located on decommissioned devices", volumeUuid);
        }
        
        // resolveServices drops UUIDs without a service description and sorts the rest, so the
        // inner lists do not line up with the replica order.
        List<List<RESOLVER.NetworkEndpoint>> results = resolveServices(mdUuids, clientAddress);
        lookupHistory.recordVolume(volumeUuid, results);
        return results;
    }

    /**
     * Resolves all registry replicas and their network endpoints.
     */
    public List<RESOLVER.NetworkEndpoint> resolveAllRegistryReplicas(
            InetAddress clientAddress, InetAddress targetAddress, 
            boolean rdma, InetAddress sourceAddress)
            throws ErrorResponseException {
        // One endpoint per replica target that resolves; unresolved targets are left out.
        List<RESOLVER.NetworkEndpoint> result = new ArrayList<>();
        for (String replicaName : getRegistryReplicaTargets()) {
            // Throws for a target that is neither a registry device nor a direct address, or for
            // an inaccessible registry device, which aborts the whole call.
            RESOLVER.NetworkEndpoint endpoint = resolveTarget(replicaName, clientAddress,
                    sourceAddress, targetAddress, rdma);
            if (endpoint != null) {
                result.add(endpoint);
            } else {
                // A null result is only logged, so callers can get a partial or empty list.
                Logging.logMessage(Logging.LEVEL_WARN, this, "skipping registry replica target %s because it could "
                                + "not be resolved", replicaName);
            }
        }

        // Registry replicas are recorded under the empty key.
        lookupHistory.recordRegistries("", result);
        return result;
    }

    /**
     * Builds one endpoint per registry "host:port" target of a location; these endpoints carry
     * only IP, port and the encryption flag, with no service UUID, QoS or connection type.
     */
    public List<RESOLVER.NetworkEndpoint> resolveExternalLocation(String locationId,
            InetAddress clientAddress) throws ErrorResponseException {
        List<String> registries;
        GLOBALCONFIGURATION.ExternalStorageLocation storageLocation = externalStorageStore.get(locationId);
        // Only a PELDAVIK-type location that is not deleted and lists at least one registry uses
        // its own registry list; every other case, including an unknown locationId, falls back to
        // the registry location table.
        if (storageLocation != null 
        		&& !storageLocation.getDeleted() 
        		&& storageLocation.getLocationType() == GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.PELDAVIK
        		&& storageLocation.getPeldavik().getRegistryCount() > 0) {
        	registries = storageLocation.getPeldavik().getRegistryList();
        	
        } else {
            // Also used for an unknown locationId, so such a lookup yields whatever the registry
            // location table returns for it.
            registries = registryLocator.getRegistries(locationId);
        }
        List<RESOLVER.NetworkEndpoint> locations = new ArrayList<>();
        for (String registryTarget : registries) {
            // Each entry must parse to a socket address with a resolved InetAddress, since
            // getAddress is used directly.
            InetSocketAddress endpoint = RpcTargets.parseSocketAddress(registryTarget);
            locations.add(
                    buildEndpoint(endpoint.getAddress(), endpoint.getPort(), clientAddress));

        }
        // Recorded in the same history category as the registry replicas, keyed by locationId.
        lookupHistory.recordRegistries(locationId, locations);
        return locations;
    }
    
    
    
    /**
     * Lets the connection selector choose one endpoint for the given networks and records the
     * inputs together with the chosen endpoint.
     */
    public RESOLVER.NetworkEndpoint selectEndpoint(List<RESOLVER.NetworkEndpoint> endpoints,
                                                   InetAddress networkId,
            InetAddress targetNetworkId, boolean isOperationOnData) {
    	RESOLVER.NetworkEndpoint resolvedEndpoint = 
    			connectionSelector.resolveEndpoint(endpoints, networkId,
                targetNetworkId, isOperationOnData);
        lookupHistory.recordSelection(endpoints, networkId, targetNetworkId, isOperationOnData,
                resolvedEndpoint);
        return resolvedEndpoint;
    }    

    public String renderHtml() {
        // Keys are decimal strings in a TreeMap, so with eleven or more pairs they sort as text:
        // "10" comes before "2".
        SortedMap<String, String> table = new TreeMap<>();
        int i = 0;
        for (List<Subnet> pair : networkSettings.getEncryptedNetworkPairs()) {
            table.put(Integer.toString(i++), String.valueOf(pair));
        }
        String encryptedNetworkPairTable =
                "<h3>Encrypted network pairs</h3>\n" + HtmlTable.formatMap(table,
                        false);
        // Output order is selector configuration, then the encrypted pair table, then the lookup
        // history.
        return connectionSelector.describeConfiguration() + encryptedNetworkPairTable
                + lookupHistory.toHtml();
    }

    /**
     * Returns the service UUID of the content whose type equals the requested type, for
     * DATA_DEVICE, METADATA_DEVICE and DIR_DEVICE only; any other requested type gives null.
     */
    private static String findServiceUuid(DIRREGISTRY.StorageDeviceState device,
            DIRTYPES.ServiceOrDeviceType serviceReplica) {
        String result = null;
        for (DIRREGISTRY.StorageDeviceState.Content content : device.getContentList()) {
            if (content.getContentType() == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE
                    && serviceReplica == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE) {
                assert result == null;
                result = content.getServiceUuid();
            } else if (content.getContentType() == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE
                    && serviceReplica == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE) {
                assert result == null;
                result = content.getServiceUuid();
            } else if (content.getContentType() == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE
                    && serviceReplica == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE) {
                assert result == null;
                result = content.getServiceUuid();
            }
        }
        return result;
    }

    /**
     * Same matching as findServiceUuid but against the data-model content type; more than one
     * match trips the assert when assertions are on, and otherwise the last match wins.
     */
    private static String findDeviceContentUuid(DIRDATAMODEL.StorageDevice device,
            DIRTYPES.ServiceOrDeviceType serviceReplica) {
        String result = null;
        for (DIRDATAMODEL.DeviceContent content : device.getContentList()) {
            if (content.getContentType() == DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE
                    && serviceReplica == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE) {
                assert result == null;
                result = content.getServiceUuid();
            } else if (content.getContentType() 
            		== DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE
                    && serviceReplica == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE) {
                assert result == null;
                result = content.getServiceUuid();
            } else if (content.getContentType() == DIRDATAMODEL.DeviceContent.ContentType.DIR_DEVICE
                    && serviceReplica == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE) {
                assert result == null;
                result = content.getServiceUuid();
            }
        }
        return result;
    }


    private String[] getRegistryReplicaTargets() throws ErrorResponseException {
        ReplicaSet replicas = serviceDirectory.getReplicaSet();
        // The array is sized from size() and filled from getReplicas(), so both must report the
        // same count.
        String[] replicaTargets = new String[replicas.size()];
        int idx = 0;
        for (DeviceId replica : replicas.getReplicas()) {
            replicaTargets[idx++] = replica.getQualifiedId();
        }
        return replicaTargets;
    }

    /**
     * Registry-device targets are resolved to their DIR_DEVICE endpoints and narrowed to one by
     * the connection selector; direct addresses become a single built endpoint.
     */
    private RESOLVER.NetworkEndpoint resolveTarget(String deviceIdOrInetSocketAddressString,
            InetAddress clientAddress, InetAddress targetAddress, 
            InetAddress sourceAddress, boolean isOperationOnData) throws ErrorResponseException {
        // A registry device target is resolved through its device entry; any other target must
        // be a direct socket address.
        if (RpcTargets.hasTargetType(deviceIdOrInetSocketAddressString, TargetType.REGISTRY_DEVICE)) {
            // Whatever follows the prefix must be a decimal device ID, or parseLong throws
            // NumberFormatException.
            long deviceId = Long.parseLong(RpcTargets.stripTargetPrefix(deviceIdOrInetSocketAddressString));
            List<RESOLVER.NetworkEndpoint> endpoints = resolveDeviceOfType(deviceId,
                    DIRTYPES.ServiceOrDeviceType.DIR_DEVICE, targetAddress);
            return connectionSelector.resolveEndpoint(endpoints, clientAddress, sourceAddress, isOperationOnData);
        }

        InetSocketAddress targetEndpoint = RpcTargets.parseDirectAddress(deviceIdOrInetSocketAddressString);
        // A string that is neither a registry device target nor a parseable direct address is
        // reported as a network error.
        if (targetEndpoint == null) {
            throw new ErrorResponseException(RPC.ErrorType.NETWORK_ERROR,
                    "could not resolve target " + deviceIdOrInetSocketAddressString
                            + " from local replica set: unexpected target type");
        }
        return buildEndpoint(targetEndpoint.getAddress(),
                targetEndpoint.getPort(), clientAddress);
    }

    private RESOLVER.NetworkEndpoint buildEndpoint(InetAddress address, int port,
            InetAddress clientNetworkId) {
        // A scoped IPv6 literal such as "fe80::1%eth0" would be copied verbatim into the endpoint
        // IP, which the assert rules out.
        assert !address.getHostAddress().contains("%") : address.getHostAddress();
        // Sets only IP, port and the encryption flag, leaving connection type and QoS at their
        // defaults.
        return RESOLVER.NetworkEndpoint.newBuilder().setIp(address.getHostAddress())
                .setPort(port)
                .setEncryptTraffic(shouldEncrypt(address, clientNetworkId)).build();
    }

    private List<RESOLVER.NetworkEndpoint> buildEndpoints(String serviceUuid,
            List<DIRDATAMODEL.NetworkEndpoint> services, InetAddress clientAddress) throws ErrorResponseException {
        // Looked up once per call and shared by every endpoint of this service.
        String networkId = deviceRegistry.getFailureDomainPath(serviceUuid);
        
        List<RESOLVER.NetworkEndpoint> endpoints = new ArrayList(services.size());
        for (DIRDATAMODEL.NetworkEndpoint service : services) {
        	InetAddress address;
        	try {
        		// An IP literal is parsed without a DNS lookup; any failure aborts the whole list,
        		// and the endpoint keeps the original string as its IP.
        		address = InetAddress.getByName(service.getIpAddress());
        	} catch (UnknownHostException e) {
        		throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
        				"Found unparsable IP: %s", service);
        	}

        	RESOLVER.QosSettings.Builder qosBuilder = RESOLVER.QosSettings.newBuilder();
        	// Copies the configured InfiniBand and RoCE QoS values, or sets all three to zero when
        	// none are configured.
        	if (this.networkSettings.getQosSettings() != null) {
        		qosBuilder.setIbTrafficClass(
        				this.networkSettings.getQosSettings().getIbTrafficClass());
        		qosBuilder.setIbServiceLevel(
        				this.networkSettings.getQosSettings().getIbServiceLevel());
        		qosBuilder.setRoceDscp(this.networkSettings.getQosSettings().getRoceDscp());
        	} else {
        		qosBuilder.setIbTrafficClass(0);
        		qosBuilder.setIbServiceLevel(0);
        		qosBuilder.setRoceDscp(0);
        	}
        	// Both decisions are made per address, from the client address toward that target
        	// address.
        	boolean encryptTraffic = shouldEncrypt(clientAddress, address);
        	boolean useRdma = shouldUseRdma(clientAddress, address);
        	// Example: a client whose subnet pairs with the target in both the encrypted and the
        	// RDMA lists gets an encrypted TCP endpoint and bumps the metric.
        	if (encryptTraffic && useRdma) {
        		RDMA_ENCRYPTED_METRIC.increment(1);
        		useRdma = false;
        	}
        	endpoints.add(RESOLVER.NetworkEndpoint.newBuilder()
        			.setIp(service.getIpAddress())
        			.setPort(service.getPort())
        			.setServiceUuid(serviceUuid)
        			.setFailureDomainPath(networkId)
        			.setEncryptTraffic(encryptTraffic)
        			.setConnectionType(
        					(useRdma ? RESOLVER.ConnectionType.RDMA : RESOLVER.ConnectionType.TCP))
        			.setQosSettings(qosBuilder).build());
        }
        return endpoints;
    }

    /**
     * Returns one endpoint list per UUID with a known service description, sorted by
     * SERVICE_ORDER; an empty UUID list gives an empty result.
     */
    private List<List<RESOLVER.NetworkEndpoint>> resolveServices(List<String> serviceUuids,
            InetAddress clientAddress) throws ErrorResponseException {

        List<DIRREGISTRY.ServiceDescription> services = new ArrayList<>();
        for (String serviceUuid : serviceUuids) {
        	
            DIRREGISTRY.ServiceDescription service = deviceRegistry.getServiceDescription(serviceUuid);
            if (service == null) {
                // Missing descriptions are counted and skipped instead of failing the call.
                UNRESOLVABLE_UUID_METRIC.incrementLabeled("uuid=" + serviceUuid, 1);
                continue;
            }
            services.add(service);
        }
        Collections.sort(services, SERVICE_ORDER);

        List<List<RESOLVER.NetworkEndpoint>> endpoints = new ArrayList<>();
        for (DIRREGISTRY.ServiceDescription service : services) {
            endpoints
                    .add(buildEndpoints(service.getServiceUuid(), service.getNetworkAddressesList(),
                            clientAddress));
        }
        return endpoints;
    }

    static boolean containsNetworkPair(InetAddress clientAddress, InetAddress targetAddress,
            List<List<Subnet>> networkPairs) {
        // Each inner list is a group of subnets; the client must sit in one subnet and the target
        // in a different position of the same group. For [A, B], client in A and target in B
        // matches, and so does client in B and target in A. Both in A does not, and a group with
        // one subnet never matches.
        for (List<Subnet> networkPair : networkPairs) {
            for (int i = 0; i < networkPair.size(); ++i) {
                Subnet localSubnet = networkPair.get(i);
                for (int j = 0; j < networkPair.size(); ++j) {
                    if (i == j) {
                        continue;
                    }
                    Subnet targetSubnet = networkPair.get(j);
                    if (localSubnet.contains(clientAddress)
                            && targetSubnet.contains(targetAddress)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    boolean shouldEncrypt(InetAddress clientAddress, InetAddress targetAddress) {
        // The TLS feature gate comes first, so no endpoint is encrypted while the feature is off,
        // even with the force flag set.
        if (!FeatureConstants.FEATURE_ENCRYPTED_TLS.isEnabled()) {
            return false;
        }
        if (forceEncryptAllNetworks.get()) {
            return true;
        }
        return containsNetworkPair(clientAddress, targetAddress,
                networkSettings.getEncryptedNetworkPairs());
    }

    boolean shouldUseRdma(InetAddress clientAddress,
            InetAddress targetAddress) {
        // Unlike shouldEncrypt, there is no feature gate; the force flag is checked first, then
        // the configured RDMA network pairs.
        if (forceRdmaOnAllNetworks.get()) {
            return true;
        }
        return containsNetworkPair(clientAddress, targetAddress,
                networkSettings.getRdmaNetworkPairs());
    }
    

}
