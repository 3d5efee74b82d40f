/*
 * Serves the registry RPCs through which services set themselves up, register their endpoints and
 * the devices they serve, and through which users and services list, update and count storage
 * devices. Every write follows the same order: check arguments and access, open a CacheTransaction
 * from SystemStateProvider, change entries, record audit events, commit, and only then send the
 * response. Reads use the snapshot from SystemStateProvider.getCurrentSystemState() or the
 * registration records in serviceStore. Helper converters translate between the DIRDATAMODEL,
 * DIRREGISTRY and DIRTYPES enums and throw on values they do not map. The cluster's shared secret
 * lives as one record in secretStore and is created on first request.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AddressAuthorization;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.core.TaskScheduler;
import com.peldavik.f.repeats.ServiceAvailability;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.DefectTracker;
import com.peldavik.systemstate.DeviceContentState;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceStore;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.Service;
import com.peldavik.systemstate.ServiceEntry;
import com.peldavik.systemstate.StorageDeviceState;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint.Protocol;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.HardwareType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.LEDStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.OwnerType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.TrimDeviceMethod;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel.EntityType;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel.Namespace;
import com.peldavik.proto.DIRREGISTRY.AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY.AssignDeviceIdResponse;
import com.peldavik.proto.DIRREGISTRY.DeleteServiceRequest;
import com.peldavik.proto.DIRREGISTRY.DeleteServiceResponse;
import com.peldavik.proto.DIRREGISTRY.DeregisterAllLocationsRequest;
import com.peldavik.proto.DIRREGISTRY.DeregisterAllLocationsResponse;
import com.peldavik.proto.DIRREGISTRY.DeregisterLocationRequest;
import com.peldavik.proto.DIRREGISTRY.DeregisterLocationResponse;
import com.peldavik.proto.DIRREGISTRY.DeregisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY.DeregisterServiceResponse;
import com.peldavik.proto.DIRREGISTRY.DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY.DeviceMountState;
import com.peldavik.proto.DIRREGISTRY.DeviceTags;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY.GetAuditLogRequest;
import com.peldavik.proto.DIRREGISTRY.GetDeviceMountStatesRequest;
import com.peldavik.proto.DIRREGISTRY.GetDeviceMountStatesResponse;
import com.peldavik.proto.DIRREGISTRY.GetDeviceStatsRequest;
import com.peldavik.proto.DIRREGISTRY.GetDeviceStatsResponse;
import com.peldavik.proto.DIRREGISTRY.GetDeviceTagsRequest;
import com.peldavik.proto.DIRREGISTRY.GetDeviceTagsResponse;
import com.peldavik.proto.DIRREGISTRY.GetLatestEventRequest;
import com.peldavik.proto.DIRREGISTRY.GetLatestEventResponse;
import com.peldavik.proto.DIRREGISTRY.GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY.GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY.GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY.GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY.ListDevicesRequest;
import com.peldavik.proto.DIRREGISTRY.ListDevicesResponse;
import com.peldavik.proto.DIRREGISTRY.RegisterLocationRequest;
import com.peldavik.proto.DIRREGISTRY.RegisterLocationResponse;
import com.peldavik.proto.DIRREGISTRY.RegisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY.RegisterServiceResponse;
import com.peldavik.proto.DIRREGISTRY.ResetAuditDatabaseRequest;
import com.peldavik.proto.DIRREGISTRY.ResetAuditDatabaseResponse;
import com.peldavik.proto.DIRREGISTRY.ServiceDescription;
import com.peldavik.proto.DIRREGISTRY.SetupServiceRequest;
import com.peldavik.proto.DIRREGISTRY.SetupServiceResponse;
import com.peldavik.proto.DIRREGISTRY.SetupServiceResponse.ServiceRevision;
import com.peldavik.proto.DIRREGISTRY.StreamDeviceStateRequest;
import com.peldavik.proto.DIRREGISTRY.StreamDevicesForPlacementRequest;
import com.peldavik.proto.DIRREGISTRY.UpdateDeviceRequest;
import com.peldavik.proto.DIRREGISTRY.UpdateDeviceResponse;
import com.peldavik.proto.DIRREGISTRYServiceSkeleton;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.NetworkConfig;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteClientConfiguration;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteServiceConfiguration;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.FailureDomainResolver;
import com.peldavik.registry.LicenseFeatureConstants;
import com.peldavik.registry.QnsEntry;
import com.peldavik.registry.QnsRegistration;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.accounting.CertificateDatabase;
import com.peldavik.registry.database.accounting.ClusterInfo;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.publisher.DeviceStateStreamer;
import com.peldavik.registry.publisher.DynamicDevicePublisher;
import com.peldavik.registry.resolver.NetworkEndpointResolver;
import com.peldavik.registry.service.EndpointFormatter;
import com.peldavik.rpc.RpcContext;
import com.peldavik.util.IsoTimestamp;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.rpc.ErrorResponses.checkArgument;
import static com.peldavik.rpc.ErrorResponses.checkFound;
import static com.peldavik.util.UnitFormatter.formatDecimalBytes;

public class RegistryService extends DIRREGISTRYServiceSkeleton {
    /**
     * Incremented only by registerLocation, just before it refuses a device whose stored model,
     * serial number or fs uuid conflicts with the values in the request.
     */
    private static final Counter3 duplicateRegistrationMetric =
            new Counter3("/registry/duplicate_device_registrations",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of attempts to register an already registered device under a " +
                            "different device id");

    /** Devices registered with a smaller capacity are reported in the log */
    private final static long minDeviceCapacity = 21474836480L;

    /**
     * Raw comparator that getFailureDomainPath uses to sort a service's failure domains, so the
     * pieces of the path appear in its order.
     */
    private final static Comparator failureDomainComparator = new FailureDomainComparator();

    /** The one record of the SECRETS table. */
    private static final String SHARED_SECRETS_KEY = "this";

    /**
     * Length of a newly generated shared secret: 32 random bytes from SecureRandom, that is 256
     * bits.
     */
    private static final int SHARED_SECRET_BYTES = 32;

    /** Disk space units that are checked before a device is set online or drained. */
    private static final Set<QUOTADATAMODEL.Resource.Unit> licensedDiskSpaceUnits =
            Collections.unmodifiableSet(
                    EnumSet.<QUOTADATAMODEL.Resource.Unit>of(
                            QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE,
                            QUOTADATAMODEL.Resource.Unit.HDD_PHYSICAL_DISK_SPACE,
                            QUOTADATAMODEL.Resource.Unit.SSD_PHYSICAL_DISK_SPACE));

    /**
     * UNKNOWN is listed here, so a device whose disk type was never detected is held to the HDD
     * licence limit when set ONLINE or DRAIN in updateDevice.
     */
    private final static Set<DIRDATAMODEL.StorageDevice.HardwareType> rotatingDiskTypes =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.HardwareType.ROTATING_DISK,
                    DIRDATAMODEL.StorageDevice.HardwareType.SHINGLED_DISK,
                    DIRDATAMODEL.StorageDevice.HardwareType.UNKNOWN));
    /**
     * Used both for the SSD licence check and as the only hardware types for which updateDevice
     * accepts a trim method other than NONE.
     */
    private final static Set<DIRDATAMODEL.StorageDevice.HardwareType> solidStateDiskTypes =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK,
                    DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK_NVME));

    /**
     * Checked with matches(), so the whole tag must consist of letters, digits, underscores or
     * hyphens; an empty tag or one containing a space fails.
     */
    private final static Pattern tagPattern =
            Pattern.compile("[A-Za-z0-9_-]+");


    /**
     * registerLocation accepts only these three request types; any other type is refused before
     * any state is read or changed.
     */
    private final static Collection<DIRTYPES.ServiceOrDeviceType> deviceTypes =
            Collections.unmodifiableCollection(
                    EnumSet.of(
                            DIRTYPES.ServiceOrDeviceType.DATA_DEVICE,
                            DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE,
                            DIRTYPES.ServiceOrDeviceType.DIR_DEVICE));

    /**
     * Used here for single-device lookups and for assigning new device ids; live device state is
     * otherwise read and changed through SystemStateProvider.
     */
    private final DeviceRegistry deviceStore;
    /**
     * Registration records read by the description and address methods; registration writes go
     * through CacheTransaction instead, so these records can lag behind the system state.
     */
    private final ServiceRegistrationQuery serviceStore;
    private final ClusterInfo clusterInfo;
    /**
     * Supplies availability, last-seen time and release version for service descriptions; it is
     * asked with a flag telling whether the service is a client or proxy.
     */
    private final SessionModel sessionModel;
    private final FailureDomainResolver failureDomains;
    private final AuditLogService auditLog;
    private final CertificateDatabase certificateStore;
    private final DeviceStateStreamer deviceStateStreamer;
    private final DynamicDevicePublisher placementStreamer;
    private final QnsRegistration qnsRegistry;
    private final ConfigurationSource systemConfig;
    private final NetworkEndpointResolver addressResolver;
    private final LicenseFeatureConstants globalConstants;
    private final AccessControl accessControl;
    /**
     * Its findEntities result decides which licensed disk space units block a device from going
     * ONLINE or DRAIN.
     */
    private final QuotaManager licenseManager;
    /**
     * Gives the status that replaces DRAIN when a defective device is drained in updateDevice.
     */
    private final DefectTracker defectTracker;
    /**
     * Table holding the single SharedSecrets record under SHARED_SECRETS_KEY.
     */
    private final Table2 secretStore;

    /**
     * Only stores the collaborators; it does no validation and starts no work, so every field may
     * be used as soon as construction returns.
     */
    public RegistryService(DeviceRegistry deviceStore,
                           ServiceRegistrationQuery serviceStore,
                           ClusterInfo clusterInfo,
                           SessionModel sessionModel,
                           FailureDomainResolver failureDomains,
                           AuditLogService auditLog,
                           CertificateDatabase certificateStore,
                           DeviceStateStreamer deviceStateStreamer,
                           DynamicDevicePublisher placementStreamer,
                           QnsRegistration qnsRegistry,
                           ConfigurationSource systemConfig,
                           NetworkEndpointResolver addressResolver,
                           LicenseFeatureConstants globalConstants,
                           AccessControl accessControl,
                           QuotaManager licenseManager,
                           DefectTracker defectTracker,
                           Table2 secretStore) {
        this.auditLog = auditLog;
        this.deviceStore = deviceStore;
        this.serviceStore = serviceStore;
        this.clusterInfo = clusterInfo;
        this.sessionModel = sessionModel;
        this.failureDomains = failureDomains;
        this.certificateStore = certificateStore;
        this.deviceStateStreamer = deviceStateStreamer;
        this.placementStreamer = placementStreamer;
        this.qnsRegistry = qnsRegistry;
        this.systemConfig = systemConfig;
        this.addressResolver = addressResolver;
        this.globalConstants = globalConstants;
        this.accessControl = accessControl;
        this.licenseManager = licenseManager;
        this.defectTracker = defectTracker;
        this.secretStore = secretStore;
    }

    /**
     * The store is keyed by the decimal string of the id, e.g. device 42 is looked up as "42".
     */
    public DIRDATAMODEL.StorageDevice getDevice(long deviceId) {
        return deviceStore.getDeviceByKey(Long.toString(deviceId));
    }

    /**
     * Same key form as getDevice, but the store may report a missing device by throwing
     * ErrorResponseException.
     */
    public DIRDATAMODEL.StorageDevice loadDevice(long deviceId) throws ErrorResponseException {
        return deviceStore.loadDevice(Long.toString(deviceId));
    }


    /**
     * The network addresses of a service as the system state holds them, null for an unknown
     * service.
     */
    public List<DIRDATAMODEL.NetworkEndpoint> getServiceEndpoints(String serviceUuid) {
        // Reads the current snapshot rather than a transaction, so a change not yet committed
        // elsewhere is not visible here.
        Service service = SystemStateProvider.getCurrentSystemState().getService(serviceUuid);
        return service == null ? null : service.getNetworkAddressesList();
    }

    /**
     * The network addresses of a service as the local database holds them (which may be out of
     * date), null for an unknown service.
     */
    public List<DIRDATAMODEL.NetworkEndpoint> getLocalServiceEndpoints(String serviceUuid) {
        DIRDATAMODEL.NetworkServiceRegistration registration = serviceStore.findService(serviceUuid);
        return registration == null ? null : registration.getNetworkAddressesList();
    }

    /** Called to set up the identity in the cluster and learn about the neighbours */
    @Override
    @SneakyThrows
    public void setupService(
            DIRREGISTRY.SetupServiceRequest setupServiceDescription,
            RpcContext response) {
        // Both checks test the raw bytes, so an empty uuid or hostname is refused before the type
        // is converted or any entry is created.
        checkArgument(!setupServiceDescription.getServiceUuidBytes().isEmpty(),
                "Please supply a service uuid");
        checkArgument(!setupServiceDescription.getHostnameBytes().isEmpty(),
                "Please supply a hostname");

        // toServiceType throws IllegalArgumentException for device types such as DATA_DEVICE, so
        // such a request fails before the access check.
        DIRDATAMODEL.NetworkServiceRegistration.ServiceType serviceType =
                toServiceType(setupServiceDescription.getServiceType());

        // Access is checked before the transaction opens, so a denied caller leaves no service
        // entry behind.
        checkServiceAccess(
                setupServiceDescription.getServiceUuid(),
                response.getClientIdentity(),
                serviceType);

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            ServiceEntry service = tx.getService(setupServiceDescription.getServiceUuid());
            // A repeated setup with the same uuid reuses the entry and refreshes hostname, type,
            // revision and timestamp; a deregistered entry is set up again the same way.
            if (service == null) {
                // New service
                service = tx.createService(setupServiceDescription
                        .getServiceUuid());
            }
            service.setup(
                    setupServiceDescription.getHostname(),
                    serviceType,
                    setupServiceDescription.getServiceRevision(),
                    Clock.currentTimeMillis());
            tx.commit();
        }

        // Setups of CLIENT services log at level 7, all others at level 6.
        logMessage(setupServiceDescription.getServiceType()
                == DIRTYPES.ServiceOrDeviceType.CLIENT ?
                        7 : 6, this,
                "Service %s at %s has been set up as %s.",
                setupServiceDescription.getServiceUuid(),
                setupServiceDescription.getHostname(),
                setupServiceDescription.getServiceType());

        DIRREGISTRY.SetupServiceResponse.Builder setupServiceResponse =
                DIRREGISTRY.SetupServiceResponse.newBuilder();

        // Every caller that passes the checks gets the cluster uuid, which registerLocation later
        // compares against the uuid devices present.
        setupServiceResponse.setClusterUuid(clusterInfo.getClusterUuid());

        // NFS proxies are handled like clients here: they get no service configuration and are
        // subject to the wait for data and metadata services below.
        boolean isClient =
                setupServiceDescription.getServiceType()
                        == DIRTYPES.ServiceOrDeviceType.CLIENT
                || setupServiceDescription.getServiceType()
                        == DIRTYPES.ServiceOrDeviceType.NFS_PROXY;

        // Only non-clients receive the trusted service networks; config entries that
        // parseServiceNetwork returns null for are skipped without an error.
        if (!isClient) {

            REMOTECONFIGURATION.RemoteServiceConfiguration.Builder serviceConfig =
                    REMOTECONFIGURATION.RemoteServiceConfiguration.newBuilder();

            GLOBALCONFIGURATION.SystemConfiguration.NetworkConfig networkConfig =
                    systemConfig.getNetworkConfig();

            // With no trusted networks configured the loop is skipped, but an empty service
            // configuration is still attached to the response.
            if (networkConfig
                    .getTrustedServiceNetworksCount() > 0) {
                for (String trustedNetwork : networkConfig
                        .getTrustedServiceNetworksList()) {
                    REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork serviceNetwork =
                            AddressAuthorization.parseServiceNetwork(trustedNetwork);
                    if (serviceNetwork != null) {
                        serviceConfig.addServiceNetwork(serviceNetwork);
                    }
                }
            }

            setupServiceResponse.setServiceConfig(serviceConfig);
        }

        // Every caller, client or not, receives the minidump upload setting.
        REMOTECONFIGURATION.RemoteClientConfiguration.Builder clientConfig =
                REMOTECONFIGURATION.RemoteClientConfiguration.newBuilder()
                        .setUploadMinidumps(
                                systemConfig.getClientConfig().getEnableMinidumpUploads());
        setupServiceResponse.setClientConfig(clientConfig);

        // The constants returned depend on both the caller's release version and its requested
        // type.
        setupServiceResponse.addAllGlobalConstant(globalConstants.getGlobalConstants(
                setupServiceDescription.getReleaseVersion(),
                setupServiceDescription.getServiceType()));

        // The snapshot is read after the commit above, and addMinimalRevisions counts only
        // services marked registered, so a service that has only been set up is not counted.
        SystemState systemState = SystemStateProvider.getCurrentSystemState();
        addMinimalRevisions(setupServiceResponse, systemState);

        // Clients wait until at least one registered storage service and one metadata service
        // appear among the minimal revisions; until then they receive RETRY, even though their
        // service entry was already committed above.
        if (isClient) {
            boolean hasStorageService = false;
            boolean hasMetadataService = false;
            for (DIRREGISTRY.SetupServiceResponse.ServiceRevision service
                    : setupServiceResponse.getMinimalRevisionList()) {
                if (service.getServiceType() == DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE) {
                    hasStorageService = true;
                }
                if (service.getServiceType() == DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE) {
                    hasMetadataService = true;
                }
            }
            if (!hasStorageService || !hasMetadataService) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY,
                        "Client registration is paused until Metadata and Data services are " +
                                "registered");
            }
        }
        // Reached only after the client check, so a refused client gets the error and none of the
        // configuration built above.
        response.sendResponse(setupServiceResponse.build(), null );
    }


    /**
     * Builds the lowest revision per service type over registered services; e.g. storage services
     * at revisions 5, 3 and 7 give 3, and a type with no registered service is left out.
     */
    private void addMinimalRevisions(DIRREGISTRY.SetupServiceResponse.Builder setupServiceResponse,
            SystemState systemState) {
        Map<DIRDATAMODEL.NetworkServiceRegistration.ServiceType, Long> minimalRevisions =
                new EnumMap<>(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.class);
        for (Service service : systemState.getServices()) {
            if (!service.isRegistered()) {
                // Only registered services count
                continue;
            }
            // Long.MAX_VALUE is the start value, so the first service of a type sets the minimum
            // to its own revision.
            long min = minimalRevisions.getOrDefault(service.getServiceType(), Long.MAX_VALUE);
            minimalRevisions.put(service.getServiceType(), Math.min(min, service.getServiceRevision()));
        }
        // EnumMap iterates in enum declaration order, so the revisions appear in that order;
        // toServiceOrDeviceType throws for a type it does not map.
        for (Map.Entry<DIRDATAMODEL.NetworkServiceRegistration.ServiceType, Long> minimal : minimalRevisions.entrySet()) {
            setupServiceResponse.addMinimalRevision(
                    DIRREGISTRY.SetupServiceResponse.ServiceRevision.newBuilder()
                            .setServiceType(
                                    toServiceOrDeviceType(minimal.getKey()))
                            .setRevision(minimal.getValue()));
        }
    }


    /** Used during setup and registration of services. Clients and proxies may
     *  not register as Storage Service, Metadata Service or Directory Service.
     */
    private void checkServiceAccess(String serviceUuid,
                                    ClientIdentity client,
                                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType serviceType)
        throws AccessDeniedException, ErrorResponseException {
        // CLIENT needs no check; the seven listed server and proxy types require a caller
        // identified as a service; any other type throws IllegalArgumentException.
        switch (serviceType) {
            case CLIENT:
                break;

            case WEBCONSOLE:
            case S3_PROXY:
            case API_PROXY:
            case NFS_PROXY:
            case DIRECTORY_SERVICE:
            case METADATA_SERVICE:
            case STORAGE_SERVICE:
                // The message names the caller's host address and the type it was identified as,
                // which helps trace network or certificate setup.
                if (!client.isService()) {
                    throw new AccessDeniedException(
                        "Denied service setup/registration to " + serviceUuid +
                        " (" + client.getClientAddress().getAddress().getHostAddress() + ")" +
                        " as service type " + serviceType +
                        " as caller was identified as " + client.getServiceType() +
                        ". Please check your service network configuration or certificate setup."
                    );
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown service type: " + serviceType);
        }
    }

    /** Called to transmit the network addresses of a service that has been set up */
    @Override
    @SneakyThrows
    public void registerService(DIRREGISTRY.RegisterServiceRequest desc,
                                                RpcContext response) {
        // Registration needs a prior setupService; this call only adds endpoints, status server,
        // RDMA flag, token and certificate fingerprint to the existing entry.
        checkArgument(!desc.getServiceUuidBytes().isEmpty(), "No service uuid set");
        String serviceUuid = desc.getServiceUuid();
        // Null when the caller presented no X.509 credentials; in that case no certificate is
        // recorded after the commit.
        ByteString certFingerprint =
                response.getClientIdentity().getX509Credentials() == null ? null :
                        response.getClientIdentity().getX509Credentials().getCertificateFingerprint();

        ServiceEntry registeredService;
        List<DIRDATAMODEL.NetworkEndpoint> knownAddresses;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            registeredService = tx.getService(serviceUuid);
            // A deregistered service is treated as unknown, so it has to call setupService again
            // before it can register.
            if (registeredService == null || registeredService.isDeregistered()) {
                logMessage(LEVEL_WARN, this, "Service %s has not been set up yet, ignoring registration", serviceUuid);
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Service %s is unknown", serviceUuid);
            }

            // The access check uses the type stored at setup, not anything in this request.
            checkServiceAccess(serviceUuid, response.getClientIdentity(),registeredService.getServiceType());

            // The default gateway goes first, then the other addresses minus copies of the
            // gateway; e.g. gateway A with others [A, B] yields [A, B].
            knownAddresses = new ArrayList<>();
            if (desc.hasDefaultGatewayAddress()) {
                validateEndpoint(desc.getDefaultGatewayAddress());
                knownAddresses.add(desc.getDefaultGatewayAddress());
            }
            for(DIRDATAMODEL.NetworkEndpoint otherAddress : desc.getOtherAddressList()) {
                validateEndpoint(otherAddress);
                // Each address is validated before this comparison, so an empty endpoint fails
                // validation rather than being matched against an unset gateway.
                if (!otherAddress.equals(desc.getDefaultGatewayAddress())) {
                    knownAddresses.add(otherAddress);
                }
            }
            // The additional service address is only validated here; it is passed on to register
            // whether or not it is set.
            if (desc.hasAdditionalServiceAddress() ) {
                validateEndpoint(desc.getAdditionalServiceAddress());
            }

            // The registration time is taken from Clock here, inside the transaction.
            registeredService.register(
                    knownAddresses,
                    desc.getStatusServer(),
                    desc.getAdditionalServiceAddress(),
                    desc.getRdmaEnabled(),
                    desc.getStatusServerTokenBytes(),
                    certFingerprint,
                    Clock.currentTimeMillis());
            tx.commit();
        }

        logMessage(registeredService.getServiceType() == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT ? 7 : 6,
                this, "Service %s registered endpoints %s %s", serviceUuid,
                Lists.transform(knownAddresses, new EndpointFormatter()),
                desc.getStatusServer().getProtocol() == DIRDATAMODEL.NetworkEndpoint.Protocol.HTTP ?
                        "and HTTP status server port " + desc.getStatusServer().getPort() : "and no HTTP status server");

        // Recorded after the commit and outside the transaction; the fingerprint is stored as its
        // UTF-8 string.
        if (certFingerprint != null) {
            certificateStore.recordCertificate(certFingerprint.toStringUtf8(),
                    response.getClientIdentity().getX509Credentials().getOriginalCertificateSubject(),
                    response.getClientIdentity().getClientAddress().getHostName());
        }

        // The caller is answered before the QNS update, so a slow or failing QNS update does not
        // affect the response.
        response.sendResponse(DIRREGISTRY.RegisterServiceResponse.getDefaultInstance(), null);

        // A fresh snapshot is used so the just-committed addresses are included in the QNS entry.
        updateQnsEntry(registeredService.getServiceType(), SystemStateProvider.getCurrentSystemState());
    }

    /** Removes a service from the registry */
    @Override
    @SneakyThrows
    public void deleteService(DIRREGISTRY.DeleteServiceRequest desc,
                                              RpcContext response) {
        // Deletion marks the entry deleted and labels it "disks-clean"; deregisterService keeps
        // the entry instead.
        checkArgument(!desc.getServiceUuidBytes().isEmpty(), "No service uuid set");

        String serviceUuid = desc.getServiceUuid();
        ServiceEntry deletedService;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            deletedService = tx.getService(serviceUuid);
            if (deletedService == null || deletedService.isDeregistered()) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Could not find service %s", serviceUuid);
            }
            checkServiceAccess(serviceUuid, response.getClientIdentity(), deletedService.getServiceType());

            // Deletion is refused only when the service is both reachable and registered and the
            // request does not allow it; a reachable service that never registered can be deleted.
            checkArgument(!deletedService.isReachable() || !deletedService.isRegistered()
                            || desc.getDeregisterAvailableService(),
                    "Will not delete an available service %s", serviceUuid);

            // The "disks-clean" label is written in the SYSTEM namespace for this service, in the
            // same transaction as the deletion.
            deletedService.markDeleted();
            tx.setLabel(DIRDATAMODEL.StoredLabel.Namespace.SYSTEM,
                    DIRDATAMODEL.StoredLabel.EntityType.SERVICE,
                    serviceUuid, "disks-clean");
            tx.commit();
        }

        logMessage(deletedService.getServiceType() == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT ? 7 : 6,
                this, "Deleted %s %s on %s (last seen %s) from Registry",
                deletedService.getServiceType(), serviceUuid, deletedService.getHostname(),
                IsoTimestamp.getIsoTimestamp(deletedService.getLastSeenTimestampMs()));
        response.sendResponse(DIRREGISTRY.DeleteServiceResponse.getDefaultInstance(), null);
    }

    /** Unregisters a service, but previous information remains */
    @Override
    @SneakyThrows
    public void deregisterService(DIRREGISTRY.DeregisterServiceRequest desc,
                                                  RpcContext response) {
        // After this call the entry remains, but registerService refuses it until setupService
        // runs again.
        checkArgument(!desc.getServiceUuidBytes().isEmpty(), "No service uuid set");

        String serviceUuid = desc.getServiceUuid();
        ServiceEntry deregisteredService;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            deregisteredService = tx.getService(serviceUuid);
            if (deregisteredService == null || deregisteredService.isDeregistered()) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Could not find registered service %s", serviceUuid);
            }
            checkServiceAccess(serviceUuid, response.getClientIdentity(), deregisteredService.getServiceType());

            // Stricter than deleteService: reachability alone blocks deregistration unless the
            // request allows it.
            checkArgument(!deregisteredService.isReachable() || desc.getDeregisterAvailableService(),
                    "Will not deregister an available service %s", serviceUuid);

            // Writes the same "disks-clean" label as deleteService, in the same transaction.
            deregisteredService.deregister();
            tx.setLabel(DIRDATAMODEL.StoredLabel.Namespace.SYSTEM,
                    DIRDATAMODEL.StoredLabel.EntityType.SERVICE,
                    serviceUuid, "disks-clean");
            tx.commit();
        }

        logMessage(deregisteredService.getServiceType() == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT ? 7 : 6,
                this, "Deregistered %s %s on %s (last seen %s)",
                deregisteredService.getServiceType(), serviceUuid, deregisteredService.getHostname(),
                IsoTimestamp.getIsoTimestamp(deregisteredService.getLastSeenTimestampMs()));
        response.sendResponse(DIRREGISTRY.DeregisterServiceResponse.getDefaultInstance(), null);
    }

    /**
     * A null endpoint passes; a present one needs a non-empty IP address and a port that is set,
     * e.g. an address without a port is refused.
     */
    private void validateEndpoint(DIRDATAMODEL.NetworkEndpoint address) {
        if (address == null) {
            return;
        }
        checkArgument(!address.getIpAddress().isEmpty() && address.hasPort(), "Incomplete address: %s", address);
    }

    /**
     * Points the QNS entry of the given proxy or console type to the first address of every
     * service of that type.
     */
    private void updateQnsEntry(DIRDATAMODEL.NetworkServiceRegistration.ServiceType serviceType,
                                SystemState systemState) {
        // Without a QNS client nothing happens, and ensureS3Hostname is not called either.
        QnsEntry qnsClient = qnsRegistry.getQnsClient();
        if (qnsClient == null) {
            return;
        }
        String qnsEntryName;
        // Only API_PROXY, S3_PROXY and WEBCONSOLE have QNS entries; any other type returns here
        // without an update.
        switch (serviceType) {
            case API_PROXY: qnsEntryName = "api"; break;
            case S3_PROXY: qnsEntryName = "s3"; break;
            case WEBCONSOLE: qnsEntryName = "console"; break;
            default: return;
        }
        try {
            List<String> ipAddresses = new ArrayList<>();
            // Takes the first address of each service of the type and skips services without
            // addresses; e.g. two S3 proxies of which one has addresses give a one-element list.
            for (Service s : systemState.getServicesOfType(serviceType)) {
                if (!s.getNetworkAddressesList().isEmpty()) {
                    ipAddresses.add(s.getNetworkAddressesList().get(0).getIpAddress());
                }
            }

            // The whole list is sent on each call, so the entry reflects every service of the
            // type, not just the one that registered.
            qnsClient.updateEntry(qnsEntryName, ipAddresses, true);
            logMessage(LEVEL_INFO, this, "Updated QNS entry of %s to %s", qnsEntryName, ipAddresses);
        } catch (Exception e) {
            // Failures are only logged; the registration itself has already been committed and
            // answered.
            logMessage(LEVEL_WARN, this, "Could not update QNS for %s: %s", qnsEntryName, e);
        }

        // Runs for S3 proxies even when the entry update above failed.
        if (serviceType == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.S3_PROXY) {
            qnsRegistry.ensureS3Hostname();
        }
    }


    /** Declares that a device/service content entry is no longer present */
    @Override
    @SneakyThrows
    public void deregisterLocation(
            DIRREGISTRY.DeregisterLocationRequest desc,
            RpcContext response) {
        // Device ids must be positive; zero and negative ids are refused before the access check.
        checkArgument(desc.getDeviceId() > 0, "invalid target device id");
        checkArgument(!desc.getServiceUuidBytes().isEmpty(), "invalid target service uuid");

        ServiceAccessControl.allowOnlyServices( response );

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            StorageDeviceState deviceInfo = tx.getDeviceState(desc.getDeviceId());
            checkFound(deviceInfo, "Unknown device id: %d", desc.getDeviceId());
            // Removes this service's association with the device, matched by the uuid bytes from
            // the request.
            deviceInfo.deregisterServiceUuid(desc.getServiceUuidBytes());
            tx.commit();
        }
        logMessage(LEVEL_INFO, this, "Device %d has been deregistered by service %s",
                desc.getDeviceId(), desc.getServiceUuid());

        response.sendResponse(DIRREGISTRY.DeregisterLocationResponse.getDefaultInstance(),null);
    }

    /** Removes all device/service content entries for a service */
    @Override
    @SneakyThrows
    public void deregisterAllLocations(
            DIRREGISTRY.DeregisterAllLocationsRequest desc,
            RpcContext response) {
        // Removes the content association of every device the service holds, for the service's own
        // content type.
        checkArgument(!desc.getServiceUuidBytes().isEmpty(), "invalid target service uuid");

        ServiceAccessControl.allowOnlyServices( response );

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            Service service = tx.getService(desc.getServiceUuid());
            // An unknown service is not an error: the transaction is committed with no changes and
            // success is returned.
            if (service != null) {
                // Devices missing from the transaction are skipped rather than failing the
                // request.
                for (DeviceView device : service.getDevices()) {
                    StorageDeviceState deviceInfo = tx.getDeviceState(device);
                    if (deviceInfo == null) {
                        continue;
                    }
                    deviceInfo.deregisterContent(service.getType(), desc.getServiceUuidBytes());
                }
            }
            tx.commit();
        }
        logMessage(LEVEL_INFO, this, "Service %s has deregistered all its devices",  desc.getServiceUuid());
        response.sendResponse(DIRREGISTRY.DeregisterAllLocationsResponse.getDefaultInstance(),
                null);
    }

    /** Registers a device as being served by a service at a location */
    @Override
    @SneakyThrows
    public void registerLocation(
            DIRREGISTRY.RegisterLocationRequest desc,
            RpcContext response) {
        // Registering a location ties a device's content of one type to a serving service, mount
        // path and optional physical location, replacing any other device previously at that
        // location.
        checkArgument(desc.getDeviceId() > 0, "invalid target device id");
        checkArgument(!desc.getServiceUuidBytes().isEmpty(), "missing target service");
        checkArgument(deviceTypes.contains(desc.getType()), "Not a device type: %s", desc);
        ServiceAccessControl.allowOnlyServices( response );

        // A request without a cluster uuid skips this check; a mismatching one is logged at error
        // level and refused.
        if (!desc.getClusterUuidBytes().isEmpty()) {
            String existingClusterUuid = clusterInfo.getClusterUuid();
            if (!desc.getClusterUuid().equals(existingClusterUuid)) {
                logMessage(
                        LEVEL_ERROR,
                        this,
                        "Refusing to register device %d (%s %s %s %s) from a different " +
                        "Peldavik cluster (%s). This cluster has uuid: %s. Please reformat and " +
                        "reinitialize the device before using it.",
                        desc.getDeviceId(), desc.getType(), desc.getServiceUuid(),
                        desc.getServiceName(), desc.getMountPath(),
                        existingClusterUuid, desc.getClusterUuid());
                throw new ErrorResponseException(
                        RPC.ErrorType.INVALID_ARGUMENTS,
                        "Refusing to register device from different cluster: %s",
                        desc);
            }
        }

        String serviceUuid = desc.getServiceUuid();
        String serviceName = desc.getServiceName();
        long deviceId      = desc.getDeviceId();
        ByteString deviceModel = desc.getDeviceModelBytes();
        ByteString fsUuid = desc.getFsUuidBytes();
        ByteString deviceSerial = desc.getDeviceSerialNumberBytes();
        // Trimmed, so a location made only of whitespace counts as absent.
        String deviceLocation = desc.getDeviceLocation().trim();
        String mountPath   = desc.getMountPath();
        long deviceCapacity = desc.getDeviceCapacity();
        // The content type decided here is used for every change below: the service type check,
        // deregistration, predecessor cleanup and the content update.
        DIRDATAMODEL.DeviceContent.ContentType deviceType = DeviceRegistry.toContentType(desc
                .getType());

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            StorageDeviceState deviceInfo = tx.getDeviceState(deviceId);
            checkFound(deviceInfo, "Unknown device id: %s", deviceId);
            ByteString oldFsUuid = deviceInfo.getFsUuidBytes();
            // Each identity field is compared only when the request carries it; the fs uuid also
            // needs a stored value. E.g. stored model X and requested model Y is refused, while a
            // device with no stored fs uuid accepts any fs uuid.
            boolean deviceDuplicated = (!deviceModel.isEmpty() &&
                    !deviceInfo.getDeviceModelBytes().equals(deviceModel))
                    ||
                    (!fsUuid.isEmpty()
                            && !oldFsUuid.isEmpty() && !oldFsUuid.equals(fsUuid))
                    ||
                    (!deviceSerial.isEmpty() &&
                            !deviceInfo.getDeviceSerialNumberBytes().equals(deviceSerial));
            // Refused inside the transaction before commit, so nothing about the device changes.
            if (deviceDuplicated) {
                duplicateRegistrationMetric.increment();
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY,
                        "Device id %d has wrong device serial or model." +
                        " Duplicate device id?" +
                        " Registered: %s, refused registration of device %d with " +
                                "device_model=%s / device_serial_number=%s / fs_uuid=%s",
                        deviceId,
                        deviceInfo,
                        deviceId,
                        deviceModel.toStringUtf8(),
                        deviceSerial.toStringUtf8(),
                        fsUuid.toStringUtf8());
            }

            // An existing service must already serve the same content type; a new service uuid
            // passes this check.
            Service service = tx.getService(serviceUuid);
            checkArgument((service == null || service.getType() == deviceType),
                          "Service %s is already registered with a different service type. " +
                          "The requested service type %s does not match.",
                          service, desc.getType());

            // With the flag set, the service's devices lose their content of this type first; if
            // that includes the device being registered, updateContentService below ties it to the
            // service again.
            if (service != null && desc.getDeregisterAllOtherDeviceLocations()) {
                for(DeviceView device : service.getDevices()) {
                    StorageDeviceState d = tx.getDeviceState(device);
                    if (d == null) {
                        continue;
                    }
                    d.deregisterContent(deviceType, desc.getServiceUuidBytes());
                }
                logMessage(LEVEL_INFO, this, "Service %s has deregistered all its devices",  serviceUuid);
            }

            // Other devices of this service at the same location are treated as replaced; the
            // match is by service uuid and location string.
            if (!deviceLocation.isEmpty()) {
                Collection<StorageDeviceState> potentialPredecessors =
                        tx.findDevicesInLocation(serviceUuid, deviceLocation);
                // More than one device at one location is only warned about; every match is
                // processed in the loop.
                if (potentialPredecessors.size() > 1) {
                    logMessage(
                            LEVEL_WARN,
                            this,
                            "Found %d devices in location '%s' for service %s when " +
                            "registering device %d",
                            potentialPredecessors.size(), deviceLocation, serviceUuid, deviceId);
                }

                // Each other device at the location loses its content of this type and gets its
                // LED switched off; a non-decommissioned predecessor is reported at warning level.
                for (StorageDeviceState previousOwner : potentialPredecessors) {
                    if (previousOwner.getDeviceId() == deviceId) {
                        // Checked only when assertions are enabled; a re-registration of the same
                        // device skips the cleanup.
                        assert previousOwner == deviceInfo :
                                "Ambigious devices for device ID: " + deviceId;
                        // same device, a service may re-register itself
                        continue;
                    }

                    if (previousOwner.getDeviceStatus()
                            != DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
                        logMessage(LEVEL_WARN, this,
                                "Device %d replaces device %d (mode %s) for location: '%s'",
                                deviceId, previousOwner.getDeviceId(),
                                previousOwner.getDeviceStatus(), deviceLocation);
                    } else {
                        logMessage(LEVEL_INFO, this,
                                "Device %d replaces decommissioned device %d for location: " +
                                        "'%s'",
                                deviceId, previousOwner.getDeviceId(), deviceLocation);
                    }

                    previousOwner.clearContentLocation(deviceType);
                    previousOwner.setLedStatus(DIRDATAMODEL.StorageDevice.LEDStatus.OFF);
                }
            }

            // Only logged; a small device is registered like any other.
            if (deviceCapacity < minDeviceCapacity) {
                logMessage(LEVEL_INFO,
                        this,
                        "Device %d being registered by %s has an unexpected small " +
                        "capacity of %s, either this is a pre-3.0 service, a small " +
                        "test device or some error.", deviceId, serviceUuid,
                        formatDecimalBytes(deviceCapacity));
            }

            // The previous service and location are read before the update below overwrites them,
            // so the audit messages can compare old and new.
            String oldServiceUUID = null;
            String oldDeviceLocation = null;
            DeviceContentState contentState = deviceInfo.getContent(deviceType);
            ByteString lastUsedServiceUuid= contentState == null ? ByteString.EMPTY : contentState.getLastSeenServiceUuidBytes();
            if (!lastUsedServiceUuid.isEmpty()) {
                oldServiceUUID = lastUsedServiceUuid.toStringUtf8();
                oldDeviceLocation = contentState.getLastSeenDeviceLocationBytes().toStringUtf8();
            }

            // The request enum is converted by name, so a disk type name without a HardwareType
            // counterpart throws IllegalArgumentException.
            deviceInfo.updateDetectedDiskType(
                    DIRDATAMODEL.StorageDevice.HardwareType.valueOf(
                            desc.getDetectedDiskType().name()));

            // Capacity, fs uuid and serving service are written unconditionally, even when
            // unchanged.
            deviceInfo.updateDeviceCapacity(deviceCapacity);
            deviceInfo.updateFsUuid(fsUuid);
            deviceInfo.updateContentService(deviceType, serviceUuid, serviceName,
                    deviceLocation, mountPath);

            // only audit a registration when the serving service changed
            if (!serviceUuid.equals(oldServiceUUID)) {
                // A first registration has no previous service, so oldServiceUUID is null, equals
                // returns false and the event is recorded.
                String message =
                        "Registered device " + deviceId + " " + serviceName + " " +
                                formatDecimalBytes(deviceCapacity) +
                                " (serial " + deviceSerial.toStringUtf8() + ", " +
                                "type " + desc.getType() + ") " +
                                "on service " + serviceUuid +
                                (mountPath.isEmpty() ? "" : (":" + mountPath)) +
                                (deviceLocation.isEmpty() ? "" :
                                        " DeviceLocation: " + deviceLocation) +
                                (oldServiceUUID == null ? "" :
                                        (", previous service was " + oldServiceUUID));
                tx.recordAuditEvent(desc.getServiceUuidBytes(),
                        message,
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        null);
            }

            // deviceLocation is optional
            if (!Strings.isNullOrEmpty(oldDeviceLocation)
                    && !deviceLocation.isEmpty()
                    && !deviceLocation.equals(oldDeviceLocation)) {
                // Recorded only when both the old and the new location are non-empty and differ;
                // moving from or to no location is not audited.
                String locationChange =
                        "Registered device " + deviceId + " " + serviceName
                                + " (serial " + deviceSerial.toStringUtf8() + ", "
                                + "type " + desc.getType() + ") "
                                + "on service " + serviceUuid
                                + " changed DeviceLocation from " + oldDeviceLocation + " to "
                                + deviceLocation;
                tx.recordAuditEvent(desc.getServiceUuidBytes(),
                        locationChange,
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        null);
            }

            // Commit covers the cleanup of other devices, the predecessors, the device update and
            // both audit events together.
            tx.commit();
        }
        logMessage(LEVEL_INFO, this, "Device %d (%s %s) has been registered by service %s (%s:%s)",
                deviceId, desc.getType(), formatDecimalBytes(deviceCapacity), serviceUuid, serviceName, mountPath);
        response.sendResponse(
                DIRREGISTRY.RegisterLocationResponse.getDefaultInstance(),
                null);
    }

    @Override
    public void getStorageDevices(
            DIRREGISTRY.GetStorageDevicesRequest request,
            RpcContext response) {

        // User requests need the DEVICE_LIST permission; every other caller must be identified as
        // a service.
        if (accessControl.isUserRequest(response)) {
            accessControl.authorize(response)
                    .checkPermission(Permission.DEVICE_LIST);
        }
        else {
            ServiceAccessControl.allowOnlyServices(response);
        }

        SystemState systemState = SystemStateProvider.getCurrentSystemState();
        // Set.copyOf drops duplicate ids; absent optional filters are passed as null, which means
        // no filtering.
        DIRREGISTRY.GetStorageDevicesResponse deviceInfos =
                buildStorageDevices(
                    systemState,
                    Set.copyOf(request.getDeviceIdList()),
                    request.hasOnlyMode() ? request.getOnlyMode() : null,
                    request.hasOnlyType() ? request.getOnlyType() : null,
                    request.getOnlyAvailable());

        response.sendResponse(deviceInfos, null);
    }

    /**
     * Builds one entry per device that passes the filters; mode filtering is done before the
     * contents are built, availability and type filtering after.
     */
    private DIRREGISTRY.GetStorageDevicesResponse buildStorageDevices(
            SystemState systemState,
            Collection<Long> deviceIds,
            DIRDATAMODEL.StorageDevice.Status onlyMode,
            DIRTYPES.ServiceOrDeviceType onlyType,
            boolean onlyAvailable) {

        // Computed once so each content can be compared against it without converting again.
        final DIRDATAMODEL.DeviceContent.ContentType onlyDeviceContentType =
                onlyType == null ? null : DeviceRegistry.toContentType(onlyType);

        Iterable<DeviceView> devices = null;
        // With no ids every device, or every device with content of the requested type, is listed;
        // with ids only those are looked up.
        if (deviceIds.isEmpty()) {
            devices = onlyType == null ? systemState.getDevices()
                    : systemState.getContentsOfType(onlyDeviceContentType);
        } else {
            devices = systemState.getDevicesByIds(deviceIds);
        }

        DIRREGISTRY.GetStorageDevicesResponse.Builder response =
                DIRREGISTRY.GetStorageDevicesResponse.newBuilder();
        for (DeviceView device : devices) {
            if (device == null) {
                // Device ids might be unknown
                continue;
            }

            // A mode filter skips the device before any content is built.
            if (onlyMode != null && onlyMode != device.getDeviceStatus()) {
                continue;
            }

            boolean isServiceAvailable = false;
            boolean typeFound = false;

            DIRREGISTRY.StorageDeviceState.Builder deviceInfo =
                    DIRREGISTRY.StorageDeviceState.newBuilder();
            List<DIRREGISTRY.FailureDomainInfo> failureDomains = null;
            // With a type filter, contents of other types are left out of the response, and
            // failure domains come from the matching content's service when it has one.
            for (DeviceContentView content : device.getContents()) {
                Service service = content.getService();
                if (onlyDeviceContentType != null) {
                    if (content.getContentType() != onlyDeviceContentType) {
                        continue;
                    }
                    typeFound = true;
                    if (service != null) {
                        failureDomains = service.getServices();
                    }
                }
                DIRREGISTRY.StorageDeviceState.Content.Builder contentInfo =
                        deviceInfo.addContentBuilder()
                                .setContentType(content.getServiceOrDeviceType())
                                .setLastContentAvailableMs(content.getLastContentAvailableMs())
                                .setLastContentUnavailableMs(content.getLastContentUnavailableMs());
                // Content without a service is reported unavailable and contributes no hostname,
                // addresses or failure domains.
                if (service == null) {
                    contentInfo.setIsAvailable(false);
                } else {
                    // The flag accumulates over the device's contents, so one reachable content
                    // makes the device count as available for the onlyAvailable filter.
                    isServiceAvailable |= content.isServiceReachable();
                    contentInfo.setLastSeenTimestampMs(service.getLastSeenTimestampMs(
                            content.getLastContentAvailableMs()))
                            .setIsAvailable(content.isServiceReachable())
                            .setHostname(service.getHostname())
                            .addAllNetworkAddresses(service.getNetworkAddressesList());

                    // Without a type filter, the failure domains come from the first content whose
                    // service is known.
                    if (failureDomains == null) {
                        failureDomains = service.getServices();
                    }
                }
                // The service uuid is copied only when non-empty.
                ByteString serviceUuidOrLastSeen;
                if (!(serviceUuidOrLastSeen =
                        content.getServiceUuidBytes()).isEmpty()) {
                    contentInfo.setServiceUuidBytes(serviceUuidOrLastSeen);
                }
                if (!isServiceAvailable &&
                        !(serviceUuidOrLastSeen =
                                content.getLastSeenServiceUuidBytes()).isEmpty()) {
                    contentInfo.setLastSeenServiceUuidBytes(serviceUuidOrLastSeen);
                }
                if (!(serviceUuidOrLastSeen =
                        content.getLastSeenServiceUuidBytes()).isEmpty()) {
                    contentInfo.setLastSeenServiceUuidBytes(serviceUuidOrLastSeen);
                }
                // Last-seen name and mount path are likewise copied only when non-empty.
                ByteString lastSeenServiceHostname;
                if (!(lastSeenServiceHostname = content.getLastSeenServiceNameBytes())
                        .isEmpty()) {
                    contentInfo.setLastSeenServiceNameBytes(lastSeenServiceHostname);
                }
                ByteString lastSeenMountPathOrLocation;
                if (!(lastSeenMountPathOrLocation =
                        content.getLastSeenMountPathBytes()).isEmpty()) {
                    contentInfo.setLastSeenMountPathBytes(lastSeenMountPathOrLocation);
                }
                // Zero means the content was never deregistered; only positive times are copied.
                long deregisteredMs = content.getDeregisteredAtMs();
                if (deregisteredMs > 0) {
                    contentInfo.setDeregisteredAtMs(deregisteredMs);
                }
            }

            // A device is dropped here when no content is reachable under onlyAvailable, or when
            // the type filter found no matching content.
            if ((onlyAvailable && !isServiceAvailable) ||
                    (onlyType != null && !typeFound)) {
                continue;
            }

            // toHealthBuilder throws for a health status other than HEALTHY or DEFECTIVE, which
            // fails the whole response.
            deviceInfo.setDeviceHealth(toHealthBuilder(device.getDeviceHealth()));

            DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample deviceHealthMetricSample =
                    device.getDeviceHealthMetricSample();
            if (deviceHealthMetricSample != null) {
                deviceInfo.setDeviceHealthMetricSample(toMetricSample(
                        deviceHealthMetricSample));
            }

            deviceInfo.setDeviceModelBytes(device.getDeviceModelBytes());
            deviceInfo.setDeviceSerialNumberBytes(device.getDeviceSerialNumberBytes());
            deviceInfo.setDeviceId(device.getDeviceId());
            deviceInfo.getTagsBuilder().addAllTags(device.getTags());
            deviceInfo.setLastCleanupMs(device.getLastCleanupMs());
            deviceInfo.setLastFstrimMs(device.getLastFstrimMs());
            deviceInfo.setLastDeviceAvailableMs(device.getLastDeviceAvailableMs());
            deviceInfo.setDeviceEmptySinceMs(device.getDeviceEmptySinceMs());
            deviceInfo.setStatus(device.getDeviceStatus());

            DIRDATAMODEL.StorageDevice.OwnerType latestDeviceModeChangeOwner =
                    device.getLatestDeviceModeChangeOwner();
            if (latestDeviceModeChangeOwner != null) {
                deviceInfo.setLatestDeviceModeChangeOwner(latestDeviceModeChangeOwner);
            }

            DIRDATAMODEL.StorageDevice.LEDStatus optionalLedStatus =
                    device.getOptionalLedStatus();
            if (optionalLedStatus != null) {
                deviceInfo.setLedStatus(optionalLedStatus);
            }

            // toHardwareType throws for an unmapped type, which also fails the whole response.
            deviceInfo.setDetectedDiskType(
                    toHardwareType(device.getDetectedDiskType()));

            // The view fills the dynamic information itself.
            device.populateDeviceState(deviceInfo.getDynamicInformationBuilder());

            deviceInfo.setDeviceCapacity(device.getDeviceCapacity());

            // Left out when no content of the device has a known service.
            if (failureDomains != null) {
                deviceInfo.addAllFailureDomainInfos(failureDomains);
            }

            deviceInfo.setMountState(device.getMountState());

            deviceInfo.setFilesystemCheckBeforeMount(device.getFilesystemCheckBeforeMount());
            deviceInfo.setTrimDeviceMethod(device.getTrimDeviceMethod());

            response.addDevice(deviceInfo);
        }
        return response.build();
    }

    /**
     * Checks whether the stored device has content of the target type; if so it adds placement
     * information from the cached device, otherwise it puts the device id into the field for
     * devices without data content.
     */
    public void streamDevicesOfType(DIRDATAMODEL.StorageDevice storageDevice,
            DIRDATAMODEL.DeviceContent.ContentType targetType,
            DIRREGISTRY.StreamDevicesForPlacementResponse.Builder response) {
        boolean found = false;
        for (DIRDATAMODEL.DeviceContent content : storageDevice.getContentList()) {
            found |= (content.getContentType() == targetType);
        }
        if (found) {
            // Placement details come from the cached system state, not from the stored device
            // passed in.
            DeviceStore d = SystemStateProvider.getCurrentSystemState().getDevice(storageDevice.getDeviceId());
            if (d == null) {
                // A device with content but absent from the cache is reported to the fatal error
                // handler; the call below still receives the null device.
                FatalErrorHandler.handle(new Exception("device not in cache"));
            }
            fillPlacementInfo(d, targetType, response.addDeviceBuilder());
        } else {
            assert !found;
            response.setDeviceIdWithoutDataContent(storageDevice.getDeviceId());
        }
    }

    /**
     * Adds one placement entry per device that has content of the type, counting those whose
     * content has a service.
     */
    @SneakyThrows
    public void streamDevicesOfType(
            DIRDATAMODEL.DeviceContent.ContentType streamingContentType,
            DIRREGISTRY.StreamDevicesForPlacementResponse.Builder response) {

        final SystemState systemState = SystemStateProvider.getCurrentSystemState();

        int devicesOfType = 0;
        int devicesOfTypeWithService = 0;

        // Only devices with content of the streamed type are visited, which meets the precondition
        // of fillPlacementInfo.
        Collection<DeviceView> devices =
                systemState.getContentsOfType(streamingContentType);

        for (DeviceView device : devices) {
            devicesOfType++;
            if (fillPlacementInfo(
                    device,
                    streamingContentType,
                    response.addDeviceBuilder())) {
                devicesOfTypeWithService++;
            }
        }
        // Zero devices is not an error; e.g. three devices none of which has a service raises
        // INVALID_STATE, after all three entries were added to the builder.
        if (devicesOfType > 0 && devicesOfTypeWithService == 0) {
            // no device of this type has a service
            throw new ErrorResponseException(RPC.ErrorType.INVALID_STATE,
                    "All %d known %s devices are found to be unavailable (likely a monitoring problem)",
                    devicesOfType, streamingContentType);
        }
    }

    /** Call only if device is of type content type*/
    private boolean fillPlacementInfo(DeviceView device,
            DIRDATAMODEL.DeviceContent.ContentType content,
            DIRREGISTRY.DeviceInfoForPlacement.Builder response) {
        // Checked only when assertions are enabled; the content looked up below is expected to
        // exist.
        assert device.hasContent(content);

        response.setDeviceId(device.getDeviceId())
                .setMode(device.getDeviceStatus())
                .setCapacityBytes(device.getDeviceCapacity())
                .setObjectLoaderFetchingBytes(device.getObjectLoaderFetchingBytes())
                .setHardwareType(toHardwareType(device.getDetectedDiskType()))
                .setFileReferenceCount(device.getFileCount())
                .getTagsBuilder().addAllTags(device.getTags());

        // -1 means the stored bytes are unknown; used bytes are then left unset.
        long stored = device.getStoredBytes();
        if (stored != -1L) {
            response.setUsedBytes(stored);
        }

        DeviceContentView deviceContent = device.getContent(content);
        response.addAllFailureDomainInfo(deviceContent.getServiceList());

        // Uses the current service uuid or, failing that, the last seen one; empty leaves the
        // field unset.
        ByteString uuidOrLastSeen = deviceContent.getServiceUuidOrLastSeen();
        if (!uuidOrLastSeen.isEmpty()) {
            response.setServiceUuidBytes(uuidOrLastSeen);
        }

        // Returns true when the content has a service at all, even an unreachable one;
        // reachability is reported separately in isAvailable.
        Service service = deviceContent.getService();
        if (service == null) {
            response.setIsAvailable(false);
            return false;
        } else {
            assert !isClientOrProxy(service.getServiceType()) :
                    "Clients must not host devices.";
            response.addAllNetworkEndpoint(service.getNetworkAddressesList());
            response.setIsAvailable(deviceContent.isServiceReachable());
            return true;
        }
    }

    /**
     * Applies any mix of status, mount state, LED, label, health, fsck, trim, tag and content type
     * changes to one device in one transaction, auditing each change with the caller's name and
     * optional comment.
     */
    @Override
    @SneakyThrows
    public void updateDevice(DIRREGISTRY.UpdateDeviceRequest request,
                             RpcContext response) {

        // Authorization happens once; which permissions are checked depends on the fields present
        // in the request.
        AuthorizedPrincipal authz = accessControl.authorize(response);
        // Every field except the LED status and the comment needs DEVICE_UPDATE; a request that
        // only sets the LED needs just DEVICE_UPDATE_LED.
        if (request.hasNewName() || request.hasNewStatus() || request.hasDeviceTags() ||
                request.getDeviceTypeCount() > 0 || request.hasRemoveDeviceTypes() ||
                request.hasDeviceHealth() || request.hasMountState() ||
                request.hasFilesystemCheckBeforeMount() || request.hasTrimDeviceMethod()) {
            authz.checkPermission(Permission.DEVICE_UPDATE);
        }
        if (request.hasLedStatus()) {
            authz.checkPermission(Permission.DEVICE_UPDATE_LED);
        }

        // Content type changes are collected first and applied only after all validation, so a bad
        // entry fails the request before any content change.
        Collection<DIRDATAMODEL.DeviceContent.ContentType> deviceContentsToRemove =
                EnumSet.noneOf(DIRDATAMODEL.DeviceContent.ContentType.class);
        Collection<DIRDATAMODEL.DeviceContent.ContentType> deviceContentsToAdd =
                EnumSet.noneOf(DIRDATAMODEL.DeviceContent.ContentType.class);

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            long deviceId = request.getDeviceId();
            StorageDeviceState device = tx.getDeviceState(deviceId);
            checkFound(device, "Device %d does not exist", deviceId);
            DIRDATAMODEL.StorageDevice.Status status =
                    request.hasNewStatus() ? request.getNewStatus() : null;
            DIRDATAMODEL.StorageDevice.MountState mountState = request.hasMountState() ?
                    request.getMountState() : null;
            // Unmounting changes the status: a device that is or is requested ONLINE becomes
            // OFFLINE; a device that is or is requested DRAIN becomes REGENERATE; an offline
            // device with no requested status keeps its status.
            if (mountState == DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED) {
                // an online device (or one requested online) is set offline when unmounted
                if (device.getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.ONLINE &&
                        status != DIRDATAMODEL.StorageDevice.Status.ONLINE) {
                    // a draining device is switched to regenerate
                    if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN ||
                            status == DIRDATAMODEL.StorageDevice.Status.DRAIN) {
                        status = DIRDATAMODEL.StorageDevice.Status.REGENERATE;
                    }
                } else {
                    status = DIRDATAMODEL.StorageDevice.Status.OFFLINE;
                }
            }
            if (status != null) {
                // Called before the licence checks below; when one of them throws, the transaction
                // is not committed.
                ServiceAvailability.updateStatus(tx, status, Collections.singletonList(device));
            }
            // The licence checks apply to the status after the unmount rules, and only for ONLINE
            // and DRAIN.
            if (status == DIRDATAMODEL.StorageDevice.Status.ONLINE
                    || status == DIRDATAMODEL.StorageDevice.Status.DRAIN) {
                Set<QUOTADATAMODEL.Resource.Unit> maxCapacityUnits = licenseManager.findEntities(licensedDiskSpaceUnits);

                // Any PHYSICAL_DISK_SPACE unit returned blocks every device, while the HDD and SSD
                // units block only devices of the matching hardware types.
                checkArgument(!maxCapacityUnits.contains(QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE),
                        "Denied device mode change because it would exceed licensed device capacity. " +
                        "Decommission other DATA device first.");

                checkArgument(
                        !rotatingDiskTypes.contains(device.getDetectedDiskType()) ||
                                !maxCapacityUnits.contains(QUOTADATAMODEL.Resource.Unit.HDD_PHYSICAL_DISK_SPACE),
                        "Denied device mode change because it would exceed licensed HDD device capacity. " +
                        "Decommission other DATA device first.");

                checkArgument(
                        !solidStateDiskTypes.contains(device.getDetectedDiskType()) ||
                                !maxCapacityUnits.contains(QUOTADATAMODEL.Resource.Unit.SSD_PHYSICAL_DISK_SPACE),
                        "Denied device mode change because it would exceed licensed SSD device capacity. " +
                        "Decommission other DATA device first.");
            }

            // NONE is accepted for any device; other methods only for SSD types.
            DIRDATAMODEL.StorageDevice.TrimDeviceMethod trimDeviceMethod = null;
            if (request.hasTrimDeviceMethod()) {
                trimDeviceMethod = request.getTrimDeviceMethod();
                checkArgument(trimDeviceMethod == DIRDATAMODEL.StorageDevice.TrimDeviceMethod.NONE ||
                                solidStateDiskTypes.contains(device.getDetectedDiskType()),
                        "Trim method %s for device (%d) of hardware type %s is not supported",
                        trimDeviceMethod, deviceId, device.getDetectedDiskType());
            }

            // An empty tag list parses to an empty set, which clears the device's tags; invalid
            // tags fail the whole request.
            Collection<String> tags = request.hasDeviceTags() ?
                    parseDeviceTags(request.getDeviceTags()) : null;

            // All listed content types go the same direction, chosen by the remove flag;
            // unsupported types are refused first.
            for (DIRTYPES.ServiceOrDeviceType contentType :
                    request.getDeviceTypeList()) {
                DIRDATAMODEL.DeviceContent.ContentType c = DeviceRegistry.toContentType(contentType);
                checkArgument(DeviceContentView.isSupportedContentType(c), "Invalid device content type %s %s",
                        contentType, request.getRemoveDeviceTypes() ? "to remove" : "to add");
                // Removal needs the content present and not in use; addition needs it absent.
                if (request.getRemoveDeviceTypes()) {
                    if (device.hasContentInUse(c)) {
                        throw new ErrorResponseException(RPC.ErrorType.ENTITY_IN_USE,
                                "Cannot remove device type %s: " +
                                        "Device in use", contentType);
                    }
                    if (!device.hasContent(c)) {
                        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                                "Device %d is not of type %s",
                                deviceId, contentType);
                    }
                    deviceContentsToRemove.add(c);
                } else {
                    if (device.hasContent(c)) {
                        throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY,
                                "Device %d is already of type %s",
                                deviceId, contentType);
                    }
                    deviceContentsToAdd.add(c);
                }
            }

             // The same comment is attached to every audit event of this request.
             ByteString comment = request.hasComment() ?
                    request.getCommentBytes() : null;

            // changeStatus reports whether the status actually changed; only then is an audit
            // event written.
            if (status != null) {
                if (TaskScheduler.changeStatus(
                        tx, device, status, authz.getUserNameBytes())) {
                    tx.recordAuditEvent(authz.getUserNameBytes(),
                            "Changed device status to " + status,
                            DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                            Long.toString(deviceId),
                            comment);
                    // special handling of defective to not overwrite it with drain
                    if (status == DIRDATAMODEL.StorageDevice.Status.DRAIN &&
                            device.getDeviceHealth().getHealthStatus() == DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE) {
                        // A drained defective device gets the status from defectTracker instead,
                        // while the audit event above still records DRAIN.
                        DIRDATAMODEL.StorageDevice.Status defect = defectTracker.getDefect(deviceId);
                        device.setDeviceStatus(defect, null);
                    }
                }
            }

            // Each setter below reports whether the value changed, and only a change is audited.
            if (request.hasLedStatus() && device.setLedStatus(request.getLedStatus())) {
                tx.recordAuditEvent(authz.getUserNameBytes(),
                        "Changed device LED status to " + request.getLedStatus(),
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        comment);
            }
            // An empty new name is ignored, so this request cannot clear a label.
            if (!request.getNewNameBytes().isEmpty() &&
                    device.setDeviceLabel(
                            request.getNewNameBytes())) {

                tx.recordAuditEvent(authz.getUserNameBytes(),
                        "Changed device label to " + request.getNewName(),
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        comment);
            }
            if (mountState != null && device.updateMountState(mountState)) {
                tx.recordAuditEvent(authz.getUserNameBytes(),
                        "Changed device mount state to " + mountState,
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        comment);
            }

            // The request's health value is converted with DeviceRegistry before being set.
            DIRDATAMODEL.StorageDevice.DeviceHealth deviceHealth = request.hasDeviceHealth() ?
                    DeviceRegistry.toHealthProto(request.getDeviceHealth()) : null;
            if (deviceHealth != null) {
                if (device.setDeviceHealth(deviceHealth)) {
                    tx.recordAuditEvent(authz.getUserNameBytes(),
                            "Changed device health to " + deviceHealth.getHealthStatus(),
                            DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                            Long.toString(
                                    deviceId),
                            comment);
                }
            }
            // The fsck setting is stored only when the request carries it and it differs from the
            // current value.
            if (request.hasFilesystemCheckBeforeMount() &&
                    device.updateFilesystemCheckBeforeMount(
                            request.getFilesystemCheckBeforeMount())) {
                tx.recordAuditEvent(authz.getUserNameBytes(),
                        "Switched file system checking before mounting to: " +
                                request.getFilesystemCheckBeforeMount(),
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(
                                deviceId),
                        comment);
            }

            if (request.hasTrimDeviceMethod() && device.updateTrimDeviceMethod(trimDeviceMethod)) {
                tx.recordAuditEvent(authz.getUserNameBytes(),
                        "Switched device trim method to: " + trimDeviceMethod,
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        comment);
            }

            // Tags are set and audited whenever the request carries them, including when they
            // match the current tags.
            if (tags != null) {
                device.setTags(tags);
                tx.recordAuditEvent(authz.getUserNameBytes(),
                        "Changed device tags to " + tags,
                        DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                        Long.toString(deviceId),
                        comment);
            }

            // addContentOfType returning false means nothing changed, so no event is recorded.
            for (DIRDATAMODEL.DeviceContent.ContentType c : deviceContentsToAdd) {
                if (device.addContentOfType(c)) {
                    tx.recordAuditEvent(authz.getUserNameBytes(),
                            "Added device type " + c + " to device",
                            DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                            Long.toString(
                                    deviceId),
                            comment);
                }
            }

            // Removed types are sealed rather than deleted.
            for (DIRDATAMODEL.DeviceContent.ContentType c : deviceContentsToRemove) {
                if (device.sealContent(c)) {
                    tx.recordAuditEvent(authz.getUserNameBytes(),
                            "Removed device type " + c + " from device",
                            DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                            Long.toString(deviceId),
                            comment);
                }
            }

            // All changes and audit events above commit together; the response is sent only
            // afterwards.
            tx.commit();
        }
        response.sendResponse( DIRREGISTRY.UpdateDeviceResponse.getDefaultInstance(), null);
    }

    /**
     * Returns an empty set for no tags; otherwise each tag must match tagPattern and appear once,
     * e.g. ["a", "a"] is refused as a duplicate.
     */
    private static Collection<String> parseDeviceTags(
            DIRREGISTRY.DeviceTags request)
            throws ErrorResponseException {
        // Collections.emptySet() is immutable, so callers must not add to the result.
        if (request.getTagsList().isEmpty()) {
            return Collections.emptySet();
        } else {
            Collection<String> tags = new HashSet<>(request.getTagsCount());
            for (String string : request.getTagsList()) {
                checkArgument(tagPattern.matcher(string).matches(),
                        "'%s' is not an allowed device tag, must confirm to %s",
                        string, tagPattern);
                // Set.add returns false for a repeated tag, which turns duplicates into an
                // argument error.
                checkArgument(tags.add(string), "Duplicate tag '%s' in list %s",
                        string, request.getTagsList());
            }
            return tags;
        }
    }

    /**
     * Uses the same access rule as getStorageDevices, with SERVICES_GET as the user permission.
     */
    @Override
    public void getServices(DIRREGISTRY.GetServicesRequest request,
                                            RpcContext response) {
        if (accessControl.isUserRequest(response)) {
            accessControl.authorize(response).checkPermission(Permission.SERVICES_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(response);
        }

        DIRREGISTRY.GetServicesResponse.Builder getServicesResponse =
                DIRREGISTRY.GetServicesResponse.newBuilder();
        // An empty type list means every service type; the availability filter is off here.
        getServicesResponse.addAllService(listServiceDescriptions(
                request.getServiceTypeList().isEmpty() ? allServiceTypes :
                        EnumSet.copyOf(request.getServiceTypeList()),
                request.getServiceUuid(),
                false));
        response.sendResponse(getServicesResponse.build(), null);
    }

    /**
     * Default type filter for getServices when the request names no type.
     */
    final static Set<DIRDATAMODEL.NetworkServiceRegistration.ServiceType> allServiceTypes =
            Collections.unmodifiableSet(EnumSet.allOf(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.class));

    /**
     * Returns null for an unknown uuid; a null session status is handled by
     * buildServiceDescription.
     */
    public DIRREGISTRY.ServiceDescription getServiceDescription(String searchedUuid) {
        DIRDATAMODEL.NetworkServiceRegistration registration = this.serviceStore.findService(searchedUuid);
        if (registration == null) {
            return null;
        }
        // The client-or-proxy flag tells sessionModel which kind of service to look up.
        ServiceStatus serviceStatus = this.sessionModel.getServiceStatus(registration.getUuid(), isClientOrProxy(registration.getServiceType()));
        return buildServiceDescription(registration, serviceStatus);
    }

    /**
     * With a uuid, at most one service is returned, and only when its type is among the requested
     * types; otherwise every registration of those types is listed.
     */
    public List<DIRREGISTRY.ServiceDescription> listServiceDescriptions(Set<DIRDATAMODEL.NetworkServiceRegistration.ServiceType> types,
                                                                         String searchedUuid,
                                                                         boolean onlyAvailable) {
        List<DIRDATAMODEL.NetworkServiceRegistration> registrations;
        // Null and empty uuids both select the listing of all services of the requested types.
        boolean uuidCheck = !Strings.isNullOrEmpty(searchedUuid);
        if (uuidCheck) {
            registrations = Collections.emptyList();
            DIRDATAMODEL.NetworkServiceRegistration registration = this.serviceStore.findService(searchedUuid);
            if (registration == null) {
                return Collections.emptyList();
            }
            // A service of another type gives an empty result rather than an error.
            if (!types.contains(registration.getServiceType())) {
                return Collections.emptyList();
            }
            registrations = Collections.singletonList(registration);
        } else {
            registrations = this.serviceStore.findServices(types);
        }

        List<DIRREGISTRY.ServiceDescription> serviceDescriptions = new ArrayList<>();
        for (DIRDATAMODEL.NetworkServiceRegistration registration : registrations) {
            ServiceStatus serviceStatus = this.sessionModel.getServiceStatus(registration.getUuid(), isClientOrProxy(registration.getServiceType()));
            // With onlyAvailable, services whose status is not available are dropped.
            if (onlyAvailable && !serviceStatus.getIsAvailable()) {
                continue;
            }
            DIRREGISTRY.ServiceDescription serviceDescription = buildServiceDescription(registration, serviceStatus);
            serviceDescriptions.add(serviceDescription);
        }
        return serviceDescriptions;
    }

    /**
     * Combines the stored registration with the session status; without a status the service is
     * reported unavailable, last seen at 0 and with release "unavailable".
     */
    private DIRREGISTRY.ServiceDescription buildServiceDescription(DIRDATAMODEL.NetworkServiceRegistration registration,
                                                                   ServiceStatus serviceStatus) {

        DIRREGISTRY.ServiceDescription.Builder serviceDescription =
                DIRREGISTRY.ServiceDescription.newBuilder()
                        .setServiceUuid(registration.getUuid())
                        .setHostname(registration.getHostname())
                        .setServiceType(registration.getServiceType())
                        .setRdmaEnabled(registration.getRdmaEnabled());

        // Failure domains are looked up only for a non-empty uuid.
        if (!registration.getUuidBytes().isEmpty()) {
            serviceDescription.addAllFailureDomainInfos(
                    failureDomains.getDomains(registration.getUuid()));
        }

        if (serviceStatus != null ) {
            serviceDescription.setLastSeenTimestampMs(serviceStatus.getLastSeenMs());
            serviceDescription.setIsAvailable(serviceStatus.getIsAvailable());
            serviceDescription.setReleaseVersion(serviceStatus.getReleaseVersion());
        }
        else {
            serviceDescription.setIsAvailable(false);
            serviceDescription.setLastSeenTimestampMs(0L);
            serviceDescription.setReleaseVersion("unavailable");
        }

        // Registration is derived from the record: it counts as registered when it has network
        // addresses or a status server IP.
        boolean isRegistered =
                registration.getNetworkAddressesCount() > 0 ||
                        !registration.getStatusServer().getIpAddress().isEmpty();
        serviceDescription.setIsRegistered(isRegistered);

        // The stored status server is replaced by one on a reachable service address when
        // chooseStatusServer finds one.
        if (registration.hasStatusServer()) {
            serviceDescription.setStatusServer(chooseStatusServer(
                    registration.getNetworkAddressesList(),
                    registration.getStatusServer()));
        }
        for (DIRDATAMODEL.NetworkEndpoint address : registration.getNetworkAddressesList()) {
            serviceDescription.addNetworkAddresses(address);
        }
        // The token is copied unconditionally, so an unset token is sent as its default value.
        serviceDescription.setStatusServerToken(registration.getStatusServerToken());
        if (registration.hasAdditionalServiceAddress()) {
            serviceDescription.setAdditionalServiceAddress(registration.getAdditionalServiceAddress());
        }
        if (registration.hasX509CertificateFingerprint()) {
            serviceDescription.setX509CertificateFingerprintBytes(registration.getX509CertificateFingerprintBytes());
        }
        return serviceDescription.build();
    }

    /** Returns IP addresses where the service has been registered */
    public List<DIRDATAMODEL.NetworkEndpoint> getNetworkAddresses(String serviceUuid) {
        // Reads the local database, so the list can differ from the system state; null for an
        // unknown service.
        DIRDATAMODEL.NetworkServiceRegistration registration =
                this.serviceStore.findService(serviceUuid);
        if (registration == null) {
            return null;
        }
        return registration.getNetworkAddressesList();
    }

    /**
     * findServiceOrThrow reports an unknown service as an error.
     */
    public List<DIRDATAMODEL.NetworkEndpoint> getNetworkAddressesOrFail(String serviceId)
            throws ErrorResponseException {
        DIRDATAMODEL.NetworkServiceRegistration registration =
                this.serviceStore.findServiceOrThrow(serviceId);
        if (registration == null) {
            return null;
        }
        return registration.getNetworkAddressesList();
    }

    /**
     * Keeps the status server's protocol and port but moves it to the first service address the
     * resolver accepts; e.g. addresses X:8000 and Y:8000 with status server Z:9000, where only Y
     * is accepted, give Y:9000.
     */
    private DIRDATAMODEL.NetworkEndpoint chooseStatusServer(
            List<DIRDATAMODEL.NetworkEndpoint> addresses,
            DIRDATAMODEL.NetworkEndpoint defaultStatusServer) {
        List<RESOLVER.NetworkEndpoint> endpoints =
                Lists.newArrayListWithExpectedSize(addresses.size());
        for (DIRDATAMODEL.NetworkEndpoint endpoint : addresses) {
            // Addresses InetAddress cannot resolve are logged and skipped; a host name here may
            // cause a name lookup.
            try {
                InetAddress.getByName(endpoint.getIpAddress());
            } catch (UnknownHostException e) {
                logError(LEVEL_ERROR, this, e);
                continue;
            }
            endpoints.add(RESOLVER.NetworkEndpoint.newBuilder()
                    .setIp(endpoint.getIpAddress())
                    .setPort(endpoint.getPort())
                    .build());
        }
        // If the resolver accepts none of the addresses, the stored status server is returned
        // unchanged.
        List<RESOLVER.NetworkEndpoint> accessible =
                addressResolver.filterEndpoints(endpoints);
        if (accessible.isEmpty()) {
            // None of the registered service addresses is suitable
            // We will just go with the default
            return defaultStatusServer;
        }

        // Only the IP bytes come from the accepted endpoint; protocol and port come from the
        // stored status server.
        return DIRDATAMODEL.NetworkEndpoint.newBuilder()
                .setProtocol(defaultStatusServer.getProtocol())
                .setIpAddressBytes(accessible.get(0).getIpBytes())
                .setPort(defaultStatusServer.getPort())
                .build();
    }

    /**
     * Reading the audit log requires AUDIT_LOG_READ.
     */
    @Override
    public void getAuditLog(DIRREGISTRY.GetAuditLogRequest request,
                                            RpcContext context) {
        accessControl.authorize(context).checkPermission(Permission.AUDIT_LOG_READ);
        context.sendResponse(auditLog.getAuditLog(request), null);
    }

    @Override
    public void getLatestEvent(DIRREGISTRY.GetLatestEventRequest request,
                                               RpcContext context) {
        accessControl.authorize(context).checkPermission(Permission.AUDIT_LOG_READ);

        DIRREGISTRY.GetLatestEventResponse.Builder response =
                DIRREGISTRY.GetLatestEventResponse.newBuilder();
        // A missing event leaves the field unset rather than failing.
        DIRDATAMODEL.AuditEvent latestEvent = auditLog.getLatestEvent(request);
        if (latestEvent != null) {
            response.setLatestEvent(latestEvent);
        }
        context.sendResponse(response.build(), null);
    }

    /**
     * Unlike getStorageDevices, an unknown id fails the whole request.
     */
    @Override
    public void listDevices(DIRREGISTRY.ListDevicesRequest request,
                                            RpcContext response) {
        if (accessControl.isUserRequest(response)) {
            accessControl.authorize(response).checkPermission(Permission.DEVICE_LIST);
        } else {
            ServiceAccessControl.allowOnlyServices(response);
        }

        SystemState systemState = SystemStateProvider.getCurrentSystemState();
        DIRREGISTRY.ListDevicesResponse.Builder listDevicesResponse =
                DIRREGISTRY.ListDevicesResponse.newBuilder();

        // Each id is built separately with no filters; an id listed twice appears twice in the
        // response.
        for (long deviceId : request.getDeviceList()) {
            DeviceView device = systemState.getDevice(deviceId);
            checkFound(device, "Unknown storage device with device id %d", deviceId);
            // Device info is built as for getStorageDevices, without filters.
            listDevicesResponse.addAllDevices(buildStorageDevices(systemState,
                    Collections.singleton(deviceId), null, null, false).getDeviceList());
        }

        response.sendResponse(listDevicesResponse.build(), null);
    }

    /** Counts devices by registration, availability, mode, defect and emptiness. */
    @Override
    public void getDeviceStats(DIRREGISTRY.GetDeviceStatsRequest request,
                                            RpcContext response) {
        // Decommissioned devices are counted apart and skipped; defective devices count only when
        // not empty; the rest fall into offline, draining or online buckets depending on
        // reachability, mount state and emptiness.
        accessControl.authorize(response).checkPermission(Permission.DEVICE_LIST);

        int totalRegistered = 0;
        int totalUnregistered = 0;
        int registeredButUnattended = 0;
        int decommissioned = 0;

        int defectUnempty = 0;
        int unmountedWorking = 0;
        int unempty = 0;
        int unavailable = 0;
        int onlineUnavailable = 0;

        SystemState systemState = SystemStateProvider.getCurrentSystemState();
        for (DeviceView device : systemState.getDevices()) {
            DIRDATAMODEL.StorageDevice.Status status = device.getDeviceStatus();
            // A decommissioned device contributes only to this count.
            if (status == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
                decommissioned++;
                continue;
            }

            boolean registered = false;
            boolean workingDevice = false;
            // Registered means some content has a service uuid; working means some content's
            // service is reachable.
            for (DeviceContentView content : device.getContents()) {
                registered |= !content.getServiceUuidBytes().isEmpty();
                workingDevice |= content.isServiceReachable();
            }
            if (registered) {
                totalRegistered++;
            } else {
                totalUnregistered++;
            }
            // Unreachable devices count as unavailable only in ONLINE, OFFLINE or DRAIN; other
            // statuses are not counted.
            if (!workingDevice) {
                switch (device.getDeviceStatus()) {
                    case ONLINE:
                    case OFFLINE:
                    case DRAIN:
                        unavailable++;
                        break;
                    default:
                        break;
                }
            }

            // A defective device skips the later buckets, and is counted only when it is not
            // empty.
            boolean defect = device.isDefective();
            boolean unmounted = device.isUnmounted();
            boolean empty = device.isEmpty();
            if (defect) {
                if (!empty) {
                    defectUnempty++;
                }
                continue;
            }

            // An offline device lands in one bucket: reachable and unmounted, else empty, else the
            // offline bucket; e.g. offline, unreachable, not empty counts as offline undefective.
            if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.OFFLINE) {
                if (workingDevice && unmounted) {
                    unmountedWorking++;
                } else if (empty) {
                    unempty++;
                } else {
                    registeredButUnattended++;
                }
            } else if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN
                    || device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.REGENERATE) {
                // Draining or regenerating devices count only when empty, in the same counter as
                // empty offline devices.
                if (empty) {
                    unempty++;
                }
            } else if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.ONLINE &&
                    !workingDevice) {
                // Online devices with no reachable content are counted apart from the general
                // unavailable count.
                onlineUnavailable++;
            }
        }

        // The counters map one-to-one onto the response fields.
        response.sendResponse(DIRREGISTRY.GetDeviceStatsResponse.newBuilder()
                        .setDecommissionedDevice(decommissioned)
                        .setRegisteredDeviceCount(totalRegistered)
                        .setUnassociatedDeviceCount(totalUnregistered)
                        .setUnavailableDeviceCount(unavailable)
                        .setDefectiveDeviceCount(defectUnempty)
                        .setUnmountedAvailableDeviceCount(unmountedWorking)
                        .setNotOnlineEmptyUndefectiveDeviceCount(unempty)
                        .setOfflineUndefectiveDeviceCount(registeredButUnattended)
                        .setOnlineUnavailableUndefectiveDeviceCount(onlineUnavailable)
                        .build(),
                null);
    }

    /**
     * Creates a device entry for a device a service found and returns its new id with the cluster
     * uuid that registerLocation later checks against.
     */
    @Override
    @SneakyThrows
    public void assignDeviceId(DIRREGISTRY.AssignDeviceIdRequest request,
                               RpcContext response) {
        ServiceAccessControl.allowOnlyServices(response);

        // Model and serial number are both required.
        checkArgument(!request.getDeviceModelBytes().isEmpty(),
                "Device can not be registered without a model.");
        checkArgument(!request.getDeviceSerialNumberBytes().isEmpty(),
                "Device can not be registered without a serial number.");

        // Invalid tags are only logged; the device is created with no tags.
        Collection<String> tags;
        try {
            tags = parseDeviceTags(request.getDeviceTags());
        } catch (ErrorResponseException e) {
            // invalid tags do not prevent the device from being created
            logMessage(LEVEL_WARN, this, "Ignoring invalid tags while creating device " +
                            "(model:%s; serial:%s; fsUuid:%s): %s", request.getDeviceModel(),
                    request.getDeviceSerialNumber(), request.getFsUuid(), e);
            tags = Collections.emptyList();
        }

        // The configuration decides whether new data and metadata devices start online.
        GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig deviceManagerConfig =
                this.systemConfig.getDeviceManagerConfig();

        final long deviceId;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            // The request id is passed along with the device details; the id is final once the
            // transaction commits.
            deviceId = deviceStore.registerDeviceInSession(
                    tx,
                    request.getDeviceModel(),
                    request.getDeviceSerialNumber(),
                    request.getFsUuidBytes(),
                    request.getDeviceTypeList(),
                    request.getDetectedHardwareType(),
                    deviceManagerConfig.getSetCreatedDataDevicesOnline(),
                    deviceManagerConfig.getSetCreatedMetadataDevicesOnline(),
                    tags,
                    response.getRequestId());
            tx.commit();
        }
        // The cluster uuid is read after commit; the response carries it with the new id.
        String clusterUuid = clusterInfo.getClusterUuid();
        response.sendResponse(
                DIRREGISTRY.AssignDeviceIdResponse.newBuilder()
                        .setDeviceId(deviceId)
                        .setClusterUuid(clusterUuid)
                        .build(),
                null);
    }

    /**
     * Requires AUDIT_LOG_CLEAR even when nothing is removed.
     */
    @Override
    public void resetAuditDatabase(DIRREGISTRY.ResetAuditDatabaseRequest request,
                                   RpcContext response) {
        accessControl.authorize(response).checkPermission(Permission.AUDIT_LOG_CLEAR);

        // Without the remove flag the call succeeds without touching the audit log.
        if (request.getRemove()) {
            auditLog.flush();
        }
        response.sendResponse(DIRREGISTRY.ResetAuditDatabaseResponse
                .getDefaultInstance(), null);
    }


    /**
     * Services only; streaming is handed to deviceStateStreamer with the request's stream id and
     * device list.
     */
    @Override
    public void streamDeviceState(DIRREGISTRY.StreamDeviceStateRequest request,
                                                  RpcContext response) {
        ServiceAccessControl.allowOnlyServices(response);
        this.deviceStateStreamer.stream(request.getStreamId(), request.getDeviceList(), response);
    }

    /**
     * Hands out the cluster's shared secret, with which data and metadata services sign and check
     * file capabilities. The secret is generated on first use and stored in the SECRETS table.
     */
    @Override
    @SneakyThrows
    public synchronized void getSharedSecrets(DIRREGISTRY.GetSharedSecretsRequest request,
                                              RpcContext response) {
        // Services only; the synchronized method keeps two concurrent first calls on this instance
        // from generating two different secrets.
        ServiceAccessControl.allowOnlyServices(response);

        DIRDATAMODEL.SharedSecrets secrets;
        // Reading and any write share one batch transaction.
        try (DatabaseTransaction tx = secretStore.newBatch()) {
            secrets = (DIRDATAMODEL.SharedSecrets) secretStore.getInBatch(SHARED_SECRETS_KEY, tx);
            // A stored, non-empty secret is returned unchanged; only a missing or empty one is
            // replaced.
            if (secrets == null || secrets.getSecret().isEmpty()) {
                byte[] secret = new byte[SHARED_SECRET_BYTES];
                // A new secret is written and committed before the response, so later calls read
                // the same value.
                new SecureRandom().nextBytes(secret);
                secrets = DIRDATAMODEL.SharedSecrets.newBuilder()
                        .setSecret(ByteString.copyFrom(secret))
                        .build();
                secretStore.putIn(SHARED_SECRETS_KEY, secrets, tx);
                tx.commit();
                logMessage(LEVEL_INFO, this, "Generated the shared secret of the cluster");
            }
        }
        response.sendResponse(DIRREGISTRY.GetSharedSecretsResponse.newBuilder()
                .setSecrets(secrets).build(), null);
    }

    /**
     * Services only; placement streaming is handed to placementStreamer with the request's stream
     * id.
     */
    @Override
    public void streamDevicesForPlacement(DIRREGISTRY.StreamDevicesForPlacementRequest request,
                                                          RpcContext response) {
        ServiceAccessControl.allowOnlyServices(response);

        this.placementStreamer.publish(request.getStreamId(), response);
    }


    /**
     * Maps each HardwareType to the DIRREGISTRY value of the same name; any other value throws
     * IllegalArgumentException.
     */
    private static DIRREGISTRY.DeviceHardwareType toHardwareType(DIRDATAMODEL.StorageDevice.HardwareType hardwareType) {
        switch (hardwareType) {
            case ROTATING_DISK:
                return DIRREGISTRY.DeviceHardwareType.ROTATING_DISK;
            case SHINGLED_DISK:
                return DIRREGISTRY.DeviceHardwareType.SHINGLED_DISK;
            case SOLID_STATE_DISK:
                return DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK;
            case SOLID_STATE_DISK_NVME:
                return DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK_NVME;
            case UNKNOWN:
                return DIRREGISTRY.DeviceHardwareType.UNKNOWN;
            default:
                throw new IllegalArgumentException("Unknown HardwareType " + hardwareType);
        }
    }

    /**
     * Only the eight service kinds map; device types such as DATA_DEVICE throw
     * IllegalArgumentException.
     */
    private static DIRDATAMODEL.NetworkServiceRegistration.ServiceType toServiceType(
            DIRTYPES.ServiceOrDeviceType requestedServiceType) {
        switch (requestedServiceType) {
            case STORAGE_SERVICE:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.STORAGE_SERVICE;
            case METADATA_SERVICE:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.METADATA_SERVICE;
            case DIRECTORY_SERVICE:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.DIRECTORY_SERVICE;
            case CLIENT:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT;
            case NFS_PROXY:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.NFS_PROXY;
            case API_PROXY:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.API_PROXY;
            case S3_PROXY:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.S3_PROXY;
            case WEBCONSOLE:
                return DIRDATAMODEL.NetworkServiceRegistration.ServiceType.WEBCONSOLE;
            default:
                throw new IllegalArgumentException("Unknown ServiceOrDeviceType " + requestedServiceType);
        }
    }

    /**
     * Inverse of toServiceType for the same eight types.
     */
    private static DIRTYPES.ServiceOrDeviceType toServiceOrDeviceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType serviceType) {
        switch (serviceType) {
            case API_PROXY:
                return DIRTYPES.ServiceOrDeviceType.API_PROXY;
            case DIRECTORY_SERVICE:
                return DIRTYPES.ServiceOrDeviceType.DIRECTORY_SERVICE;
            case METADATA_SERVICE:
                return DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE;
            case NFS_PROXY:
                return DIRTYPES.ServiceOrDeviceType.NFS_PROXY;
            case S3_PROXY:
                return DIRTYPES.ServiceOrDeviceType.S3_PROXY;
            case STORAGE_SERVICE:
                return DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE;
            case WEBCONSOLE:
                return DIRTYPES.ServiceOrDeviceType.WEBCONSOLE;
            case CLIENT:
                return DIRTYPES.ServiceOrDeviceType.CLIENT;
            default:
                throw new IllegalArgumentException("Unknown ServiceType " + serviceType);
        }
    }


    /**
     * Only these three types count; isClientOrProxy is false for API_PROXY and WEBCONSOLE.
     */
    private static final Set<DIRDATAMODEL.NetworkServiceRegistration.ServiceType> clientAndProxyTypes =
            Collections.unmodifiableSet(
                    EnumSet.of(
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.CLIENT,
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.NFS_PROXY,
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.S3_PROXY));

    /**
     * Used for sessionModel lookups and for the assertion that clients host no devices.
     */
    public static boolean isClientOrProxy(DIRDATAMODEL.NetworkServiceRegistration.ServiceType serviceType) {
        return clientAndProxyTypes.contains(serviceType);
    }

    /**
     * Services only; answers, for each reported fs uuid that matches a known device, whether to
     * mount it and with which fsck and trim settings.
     */
    @Override
    public void getDeviceMountStates(DIRREGISTRY.GetDeviceMountStatesRequest request,
                                                     RpcContext response) {
        ServiceAccessControl.allowOnlyServices(response);

        // With automatic fsck disabled the setting is treated as DISABLE.
        GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount autoFsckSetting =
                this.systemConfig.isAutoFsckEnabled() ?
                this.systemConfig.getDeviceManagerConfig().getFsckBeforeMount() :
                GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount.DISABLE;


        // ALWAYS forces fsck on, DISABLE forces it off; any other setting gives null, which keeps
        // each device's own value.
        DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount forceSetting =
                autoFsckSetting ==
                GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount.ALWAYS ?
                DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount.ENABLED :
                autoFsckSetting ==
                GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount.DISABLE ?
                DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount.DISABLED :
                null;

        // Keyed by fs uuid; a later entry with the same uuid replaces an earlier one, and entries
        // matching no device are left out of the response.
        Map<ByteString, DIRREGISTRY.DeviceMountState.Builder> uuid2MountState = new HashMap<>();
        for (DIRREGISTRY.DeviceMountState mountState : request.getDeviceMountStateList()) {
            ByteString deviceUuid = mountState.getFsUuidBytes();
            uuid2MountState.put(deviceUuid, mountState.toBuilder());
        }

        SystemState systemState = SystemStateProvider.getCurrentSystemState();
        DIRREGISTRY.GetDeviceMountStatesResponse.Builder deviceMountStatesResponse =
                DIRREGISTRY.GetDeviceMountStatesResponse.newBuilder();
        // All devices are scanned, not only those in the request; the map picks out the ones asked
        // for.
        for (DeviceView device : systemState.getDevices()) {
            DIRREGISTRY.DeviceMountState.Builder currentMountState = uuid2MountState.get(device.getFsUuidBytes());
            // Devices the caller did not report are skipped.
            if (currentMountState == null) {
                continue;
            }

            // Decommissioned devices are always unmounted
            if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
                // Only the target mount state is set; fsck and trim keep the values the caller
                // sent.
                deviceMountStatesResponse.addDeviceMountState(
                        currentMountState.setTargetMountState(DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED));
                continue;
            }

            // Do not mount if the device is marked unmounted
            if (device.isUnmounted()) {
                // Unmounted devices are answered like decommissioned ones.
                deviceMountStatesResponse.addDeviceMountState(
                        currentMountState.setTargetMountState(DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED));
                continue;
            }

            // Null means no global override, so the device's own setting is used.
            if (forceSetting == null) {
                currentMountState.setFilesystemCheckBeforeMount(device.getFilesystemCheckBeforeMount());
            }
            else {
                currentMountState.setFilesystemCheckBeforeMount(forceSetting);
            }

            // Trim is only supported for SSDs
            boolean isSSD = device.getDetectedDiskType() == DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK ||
                            device.getDetectedDiskType() == DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK_NVME;
            // Non-SSD devices get NONE whatever method is stored.
            currentMountState.setTrimDeviceMethod(isSSD ? device.getTrimDeviceMethod() : DIRDATAMODEL.StorageDevice.TrimDeviceMethod.NONE);

            currentMountState.setTargetMountState(DIRDATAMODEL.StorageDevice.MountState.MOUNTED);
            deviceMountStatesResponse.addDeviceMountState(currentMountState);
        }

        response.sendResponse(deviceMountStatesResponse.build(), null);
    }

    /**
     * Union of tags over all non-decommissioned devices; the HashSet fixes no order.
     */
    @Override
    public void getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest request,
                                              RpcContext response) {
        accessControl.authorize(response).checkPermission(Permission.DEVICE_TAGS_GET);

        SystemState systemState = SystemStateProvider.getCurrentSystemState();

        // Duplicate tags across devices appear once.
        Set<String> tags = new HashSet<>();
        for (DeviceView device : systemState.getDevices()) {
            if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
                continue;
            }
            tags.addAll(device.getTags());
        }

        response.sendResponse(DIRREGISTRY.GetDeviceTagsResponse.newBuilder().addAllTag(tags).build(), null);
    }

    /**
     * Concatenates the sorted failure domains of a service as type=name pairs,
     * skipping the machine domain and the default name.
     */
    public String getFailureDomainPath(String serviceUuid) {
        // Copied into a mutable list because it is sorted in place.
        List<DIRREGISTRY.FailureDomainInfo> failureDomainInfos =
                Lists.newArrayList(this.failureDomains.getDomains(serviceUuid));
        // Sorting makes the path follow the comparator's order, independent of the order the
        // resolver returns.
        failureDomainInfos.sort(failureDomainComparator);

        String path = "";
        for (DIRREGISTRY.FailureDomainInfo fdi : failureDomainInfos) {
            // skip machine name and none (as default name);
            if (fdi.getDomainType() != GLOBALCONFIGURATION.FailureDomainType.MACHINE &&
                    !fdi.getNameBytes().equals(FailureDomainResolver.noneNameBytes)) {
                // Each kept domain adds TYPE=name with no separator, so two domains are joined
                // directly.
                path += fdi.getDomainType() + "=" + fdi.getName();
            }
        }
        return path;
    }

    /**
     * Converts the health status and copies the error report only when it is non-empty.
     */
    public static DIRREGISTRY.StorageDeviceState.DeviceHealth.Builder toHealthBuilder(
            DIRDATAMODEL.StorageDevice.DeviceHealth deviceHealth) {
        DIRREGISTRY.StorageDeviceState.DeviceHealth.Builder builder =
                DIRREGISTRY.StorageDeviceState.DeviceHealth.newBuilder().setHealthStatus(
                        toHealthStatus(deviceHealth.getHealthStatus()));
        // An empty report is left unset rather than sent as an empty value.
        if (!deviceHealth.getErrorReportBytes().isEmpty()) {
            builder.setErrorReportBytes(deviceHealth.getErrorReportBytes());
        }
        return builder;
    }

    /**
     * Only HEALTHY and DEFECTIVE map; any other status throws UnsupportedOperationException.
     */
    private static DIRREGISTRY.StorageDeviceState.DeviceHealth.DeviceHealthStatus toHealthStatus(
            DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus
                    dirdatamodelDeviceHealthStatus) {
        switch (dirdatamodelDeviceHealthStatus) {
            case HEALTHY:
                return DIRREGISTRY.StorageDeviceState.DeviceHealth.DeviceHealthStatus.HEALTHY;
            case DEFECTIVE:
                return DIRREGISTRY.StorageDeviceState.DeviceHealth.DeviceHealthStatus.DEFECTIVE;
            default:
                throw new UnsupportedOperationException("Unsupported state: "
                        + dirdatamodelDeviceHealthStatus);
        }
    }

    /**
     * Copies only counts above zero; zero or negative counts stay unset.
     */
    private static DIRREGISTRY.StorageDeviceState.DeviceHealthMetricSample toMetricSample(
            DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample dataSample) {

        DIRREGISTRY.StorageDeviceState.DeviceHealthMetricSample.Builder metricSample
                = DIRREGISTRY.StorageDeviceState.DeviceHealthMetricSample.newBuilder();
        // Each of the four counts is checked on its own, so a sample with no positive count builds
        // an empty message.
        if (dataSample.getIoErrorCount() > 0) {
            metricSample.setIoErrorCount(dataSample.getIoErrorCount());
        }
        if (dataSample.getCorruptedOnDiskDataCount() > 0) {
            metricSample.setCorruptedOnDiskDataCount(dataSample.getCorruptedOnDiskDataCount());
        }
        if (dataSample.getDataStalledThreadCount() > 0) {
            metricSample.setDataStalledThreadCount(dataSample.getDataStalledThreadCount());
        }
        if (dataSample.getDbStalledThreadCount() > 0) {
            metricSample.setDbStalledThreadCount(dataSample.getDbStalledThreadCount());
        }
        return metricSample.build();
    }

}
