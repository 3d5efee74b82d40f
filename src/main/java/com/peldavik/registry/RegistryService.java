/*
 * Runs a registry node's lifecycle around its local database devices. The constructor wires the
 * in-memory Database, the DirectoryTables view over it, schema migrations, replication routing and
 * the RegistryServer, but does not start the coordinator or the monitors. initialize runs next: it
 * finds a mounted device that holds a database log, or bootstraps a new cluster onto an
 * uninitialized device. It then starts the coordinator, collects the device manager's initial
 * scan, and registers the devices and the service before startLeaseAndMonitors starts connection,
 * clock-skew and replica-count monitoring. Device manager callbacks keep the two device maps, the
 * replication router and the replica registry in step, and shutdown stops these parts in a fixed
 * order.
 */
package com.peldavik.registry;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.common.MailSender;
import com.peldavik.common.ServiceConfigs;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.DeviceScanner;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.device.PlacementCalculator;
import com.peldavik.common.nettest.ConnectionTester;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseRegistry;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.db.replication.DbReplicationRouter;
import com.peldavik.database.replication.DeviceReplicaRegistry;
import com.peldavik.flease2.ReplicationSender;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.alerting.AlertStore;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRDATAMODEL.VersionInformation;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.registry.resolver.LocalRegistryResolver;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.ListenerPriority;
import com.peldavik.registry.database.SecondaryIndex;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TableRegistry;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.definition.DatabaseSchemaMigrator;
import com.peldavik.registry.database.definition.DirectoryTables;
import com.peldavik.registry.database.definition.Migration1;
import com.peldavik.registry.database.definition.Migration10;
import com.peldavik.registry.database.definition.Migration11;
import com.peldavik.registry.database.definition.Migration12;
import com.peldavik.registry.database.definition.Migration2;
import com.peldavik.registry.database.definition.Migration3;
import com.peldavik.registry.database.definition.Migration4;
import com.peldavik.registry.database.definition.Migration5;
import com.peldavik.registry.database.definition.Migration6;
import com.peldavik.registry.database.definition.Migration7;
import com.peldavik.registry.database.definition.Migration8;
import com.peldavik.registry.database.definition.Migration9;
import com.peldavik.registry.database.definition.MigrationCallbacks;
import com.peldavik.registry.database.accounting.ClusterInfo;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.tables.NotificationRules;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.SystemConfigDatabase;
import com.peldavik.registry.certificate.ReplicaSetService;
import com.peldavik.registry.configuration.NetworkSettings;
import com.peldavik.registry.policies.PolicyRuleStore;
import com.peldavik.registry.service.EndpointFormatter;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.registry.usage.UsageReporter;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.statusserver.StatusListener;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.statusserver.DeviceStatusRegistry;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Manages {@link RegistryDevice}s.
 */
public class RegistryService implements DeviceEventListener, TableRegistry {
  /**
   * Subdirectory created in each hardware device's directory to hold that registry device's data;
   * findMountedRegistryDevice looks for its log/dirdb/ subfolder.
   */
  private static final String REGISTRY_DIR_NAME = "peldavik-dir";

  /**
   * Worker count and queue bound for the "dbrep" pool that the replication router runs on; both
   * are read once, in the constructor.
   */
  private static final IntegerConstant REPLICATION_WORKERS =
      new IntegerConstant("registry.db.replicationWorkers", 3);
  private static final IntegerConstant REPLICATION_QUEUE_LENGTH =
      new IntegerConstant("registry.db.replicationQueueLength", 30000);
  /**
   * Largest clock difference tolerated between registries; startLeaseAndMonitors compares it with
   * the lease timeout and hands it to TimeSyncChecker.
   */
  private static final TimeConstant MAX_CLOCK_SKEW =
      new TimeConstant("registry.maxClockSkew", 250,
          TimeUnit.MILLISECONDS);
  /**
   * When true, onDeviceStatusChanged drops any change into an unavailable status, so no device
   * leaves the online set through that callback.
   */
  private static final BooleanConstant KEEP_ALL_DEVICES_ONLINE =
      new BooleanConstant("registry.keepAllDevicesOnline", false);

  private final RegistryConfig hostConfig;
  private final DatabaseConfig databaseConfig;
  private final DeviceScanner deviceScanner;
  private final DeviceManager deviceManager;
  private final DeviceInspector deviceInspector;
  private final ChannelFactory channelFactory;
  private final RpcDispatcher rpcTransport;
  private final RpcServer serviceBus;
  private final AuthorizationPolicy networkAuthorizer;
  private final NamedThreadPool serviceExecutor;
  private final StatusServer statusDispatcher;
  private final ReplicaStatus replicaStatus;
  private final ReplicaSetChecker replicaSetChecker;
  private final ReplicaSetService replicaSetService;
  private final DbReplicationRouter replicationRouter;
  private final DeviceReplicaRegistry deviceReplicaRegistry;
  /**
   * Both maps are keyed by device id and are filled together in onDeviceAdded and emptied together
   * in onDeviceRemoved. onDeviceStatusChanged relies on this when it uses the wrapper after
   * checking only the device.
   */
  private final Map<Long, RegistryDevice> registryDevices;
  private final Map<Long, PlacementCalculator> deviceWrappers;
  private final Database databaseStore;
  private final DirectoryTables database;

  private final StatusPage2 statusPage;
  private final DeviceStatusRegistry statusTracker;
  private final DatabaseRegistry databaseRegistry;
  private final StatusListener statusListener;
  private final WatchdogRegistry watchdogRegistry;

  private ConnectionTester connectionTester;
  /**
   * Resolved once in the constructor and left null if resolution fails; in that case it is passed
   * as null to the coordinator and the checker.
   */
  private String[] registryServiceAddresses;
  private final ReplicaSetSource versionedStore;
  private TimeSyncChecker timeSyncChecker;
  private ReplicaCountMonitor deviceHealthMonitor;
  private final RegistryServer registryCoordinator;
  /**
   * Set either by bootstrapNewCluster or, for an existing cluster, from the first added device
   * that reports one. Later devices bound to another cluster are rejected against it.
   */
  private String clusterUuid;
  /**
   * Non-null only while initialize waits for the device manager's initial scan. During that time
   * onDeviceAdded queues devices here instead of registering them, and initialize registers them
   * afterwards in one pass.
   */
  private List<HardwareDevice> pendingDevices;

  public RegistryService(
      RegistryConfig hostConfig,
      DatabaseConfig databaseConfig,
      DeviceScanner deviceScanner,
      ChannelFactory channelFactory,
      RpcDispatcher rpcTransport,
      RpcServer serviceBus,
      StatusServer statusDispatcher,
      AuthorizationPolicy networkAuthorizer,
      AccessControl authMgr,
      DeviceManager devMgr,
      DeviceInspector deviceInspector,
      NotificationSender mailSender,
      QnsRegistration qns,
      ReplicaStatus replicaStatus,
      RuleRepository ruleStore,
      AlertStore alertStore,
      StatusPage2 statusPage,
      UsageReporter usageHistoryStore,
      LocalRegistryResolver configurationStore,
      EvalEngine evalEngine,
      WatchdogRegistry watchdogRegistry,
      NetworkSettings networkSettings,
      LicenseManager licenseSource) {
    this.hostConfig = hostConfig;
    this.databaseConfig = databaseConfig;
    this.deviceScanner = deviceScanner;
    this.channelFactory = channelFactory;
    this.rpcTransport = rpcTransport;
    this.serviceBus = serviceBus;
    this.statusDispatcher = statusDispatcher;
    this.networkAuthorizer = networkAuthorizer;
    this.deviceManager = devMgr;
    this.deviceInspector = deviceInspector;
    this.replicaStatus = replicaStatus;

    this.statusPage = statusPage;
    this.watchdogRegistry = watchdogRegistry;

    // Created first because the update listener, the coordinator and the monitors built later all
    // run on this executor.
    serviceExecutor = NamedThreadPool.createDefault("R-Services");
    databaseRegistry = new DatabaseRegistry();
    statusListener = new StatusListener(databaseRegistry);
    statusDispatcher.registerModule(statusListener);
    statusPage.addSection(statusListener);

    statusTracker = new DeviceStatusRegistry();
    statusDispatcher.registerModule(statusTracker);

    // Registry addresses come from the host name and the configured registry service list. A
    // failure is handed to the fatal error handler, and construction continues with a null array.
    try {
      registryServiceAddresses = ServiceRegistry.resolveRegistryAddresses(
          hostConfig.getHostName(),
          hostConfig.getRegistryServices());
    } catch (ErrorResponseException e) {
      registryServiceAddresses = null;
      FatalErrorHandler.handle(e);
    }

    // Replication messages are served from a dedicated pool on the service bus, sized by the two
    // constants above (3 workers and 30000 queued requests by default).
    replicationRouter = new DbReplicationRouter(
        networkAuthorizer, serviceBus.createPool("dbrep",
        REPLICATION_WORKERS.get(),
        REPLICATION_QUEUE_LENGTH.get(),
        false));

    deviceReplicaRegistry = new DeviceReplicaRegistry(
        hostConfig.getUUID().toString());

    // Only a replicated database exposes the replica registry to other registries: on the service
    // bus, with the replication router as its handler, and on the RPC transport.
    if (isReplicated()) {
      serviceBus.registerInterfaceWithHandler(deviceReplicaRegistry,
          replicationRouter);
      rpcTransport.register(101000,
          1,
          deviceReplicaRegistry);
    }

    // The database must exist and be handed to the replica status before the tables are built on
    // it. getTable dereferences the tables, so the ReplicaSetService below can only be created
    // after this block.
    databaseStore = new Database();
    replicaStatus.setDatabase(databaseStore);
    UpdateListener tableRouter =
        new UpdateListener(replicaStatus, serviceExecutor);
    database = new DirectoryTables(databaseStore, tableRouter);

    this.deviceWrappers = new ConcurrentHashMap<>();
    this.registryDevices = new ConcurrentHashMap<>();

    replicaSetService = new ReplicaSetService(databaseStore, authMgr,
        this.getTable(TableHandle.DEVICES));
    serviceBus.registerInterface(replicaSetService);

    // The migrator receives this service as its table registry, together with the tables' schema
    // version. Migrations are added in numeric order, and the callbacks object sits between
    // migrations 6 and 7 and is also registered as a post-migration task.
    MigrationCallbacks migrationCallbacks = new MigrationCallbacks();
    DatabaseSchemaMigrator dbMigrator = new DatabaseSchemaMigrator(this,
        database.getVersion());
    dbMigrator.addMigration(new Migration1());
    dbMigrator.addMigration(new Migration2());
    dbMigrator.addMigration(new Migration3());
    dbMigrator.addMigration(new Migration4());
    dbMigrator.addMigration(new Migration5());
    dbMigrator.addMigration(new Migration6());
    dbMigrator.addMigration(migrationCallbacks);
    dbMigrator.addPostMigrationTask(migrationCallbacks);
    dbMigrator.addMigration(new Migration7());
    dbMigrator.addMigration(new Migration8());
    dbMigrator.addMigration(new Migration9());
    dbMigrator.addMigration(new Migration10());
    dbMigrator.addMigration(new Migration11());
    dbMigrator.addMigration(new Migration12());

    // The migrator is not called directly here; it is driven by replica status changes through a
    // prioritized listener slot.
    replicaStatus.addPrioritizedListener(
        ListenerPriority.DATABASE_SCHEMA_CONVERTER,
        dbMigrator);

    // The versioned store depends on the replication setting. A replicated database gets a
    // replica-set source over the database; otherwise the other store is built from this service,
    // the database and the database config.
    if (isReplicated()) {
      this.versionedStore = new ReplicaSetSource(databaseStore);
    } else {
      this.versionedStore = new S3Exception(this,
          databaseStore,
          databaseConfig);
    }
    // The coordinator receives nearly every collaborator, including the shared executor, the
    // tables, the versioned store and the transport's availability monitor. initialize starts it,
    // and shutdown stops it first.
    this.registryCoordinator =
        new RegistryServer(registryServiceAddresses,
            serviceExecutor,
            database,
            versionedStore,
            replicaSetService,
            hostConfig,
            channelFactory,
            serviceBus,
            statusDispatcher,
            authMgr,
            devMgr,
            deviceInspector,
            mailSender,
            qns,
            replicaStatus,
            ruleStore,
            alertStore,
            statusPage,
            usageHistoryStore,
            configurationStore,
            evalEngine,
            tableRouter,
            rpcTransport.getAvailabilityMonitor(),
            networkSettings,
            licenseSource);

    // Registered as a replica status listener, so it follows membership changes from construction
    // onward.
    this.replicaSetChecker = new ReplicaSetChecker(
        hostConfig.getHostName(),
        registryServiceAddresses,
        configurationStore,
        qns);
    replicaStatus.addListener(replicaSetChecker);
  }

  /**
   * initialize calls this only when no mounted device holds a database log. With no uninitialized
   * registry device it returns without bootstrapping, which leaves the node as a spare. Otherwise
   * it creates the cluster's first database on that device and records both the device and this
   * service in it.
   */
  private void bootstrapNewCluster() throws ErrorResponseException {
    String registryFsUuid = hostConfig.getRegistryFsUuid();
    // An empty fs uuid only produces a warning; the inspector is still called with the empty
    // value.
    if (registryFsUuid.isEmpty()) {
      logMessage(LEVEL_WARN,
          this,
          "No auto-mount for Registry device configured, please set " +
              "registry_fs_uuid=<fsuuid> in /etc/peldavik/registry.cfg. You can " +
              "get the fs uuid from 'lsblk -fs'.");
    }
    // Check & mount Registry device from configured fs_uuid
    this.deviceInspector.checkAndInspect(registryFsUuid);
    // findBootstrapDevice throws on two uninitialized devices, or on an uninitialized device next
    // to an initialized one, so at most one candidate reaches this point.
    HardwareDevice bootstrapDevice = findBootstrapDevice(deviceScanner);
    if (bootstrapDevice == null) {
      return;
    }
    logMessage(LEVEL_INFO, this,
        "Found uninitialized bootstrap device at %s. " +
            "Creating the Registry database device of a new cluster.",
        bootstrapDevice.getDirectory().getPath());
    // The first database device always gets target id 1, the same id the device registry is
    // expected to assign further down.
    RegistryDevice newDevice =
        new RegistryDevice(
            new DeviceTarget(1, DIRTYPES.ServiceOrDeviceType.DIR_DEVICE),
            databaseConfig,
            new File(bootstrapDevice.getDirectory(), REGISTRY_DIR_NAME),
            replicaStatus,
            serviceBus,
            rpcTransport,
            channelFactory,
            databaseRegistry,
            watchdogRegistry);

    // Only onDeviceAdded sets clusterUuid otherwise, and initialize runs this before subscribing
    // to the device manager, so no cluster is known yet.
    assert clusterUuid == null;
    clusterUuid = UUID.randomUUID().toString();

    // After bootstrapping, the device's database state is added as a replica of the in-memory
    // store before initializeDatabase writes the default records and persist stores them.
    newDevice.bootstrap(clusterUuid);

    databaseStore.addReplica(
        newDevice.getDatabaseState(), newDevice.getDbName());

    initializeDatabase(clusterUuid);

    String registryServiceUuid = hostConfig.getUUID().toString();
    DeviceRegistry devMgr = new DeviceRegistry(
        this.getTable(TableHandle.DEVICES),
        this.getTable(TableHandle.DEVICE_ID_COUNTER),
        getTableIndex(TableHandle.DEVICE_FS_UUID_INDEX),
        getTableIndex(TableHandle.DEVICE_SERVICE_LOCATION_INDEX),
        getTableIndex(TableHandle.DEVICE_MODEL_SERIAL_NO_INDEX),
        null);
    try {
      // Registration goes through the tables just initialized. On this fresh database the device
      // is expected to get id 1, which the assert checks when assertions are enabled. The id is
      // then written to the device together with the cluster uuid, and an IOException from either
      // step becomes an ErrorResponseException.
      long deviceId = devMgr.registerDevice(bootstrapDevice,
          registryServiceUuid);
      assert (deviceId == 1) : "invalid bootstrap device ID assigned: "
          + deviceId;
      bootstrapDevice.writeDeviceId(deviceId, clusterUuid);
    } catch (IOException ioe) {
      throw new ErrorResponseException(ioe);
    }

    registerBootstrapService(registryServiceUuid);
    // persist runs only after the device and the service registration are stored. The device is
    // then taken offline here; onDeviceAdded is the path that puts registry devices online.
    databaseStore.persist();
    newDevice.goOffline();
    logMessage(LEVEL_INFO, this,
        "Registry of new cluster %s has been bootstrapped on Registry " +
            "Device %s", clusterUuid, bootstrapDevice.getDirectory().getPath());
  }

  @SneakyThrows
  private void registerBootstrapService(String registryUuid) {
    ServiceRegistrationQuery serviceRegistry = new ServiceRegistrationQuery(
        this.getTable(TableHandle.SERVICE_REGISTRY));

    // Raw list that resolveAddresses fills as an output parameter; the same list is then added to
    // the registration and logged.
    List serviceAddresses = new ArrayList<>();
    try {
      // Addresses are resolved from the host's public IP or bind addresses and its RPC port, with
      // the second argument passed as null. A SocketException is rethrown as an IO_ERROR.
      ServiceRegistrar.resolveAddresses(
          hostConfig.getPublicIpOrBindAddresses(),
          null,
          registryUuid,
          hostConfig.getRpcPort(),
          serviceAddresses);
    } catch (SocketException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }

    DIRDATAMODEL.NetworkServiceRegistration registration =
        DIRDATAMODEL.NetworkServiceRegistration.newBuilder()
            .setUuid(registryUuid)
            .setServiceType(
                DIRDATAMODEL.NetworkServiceRegistration.ServiceType
                    .DIRECTORY_SERVICE)
            .addAllNetworkAddresses(serviceAddresses)
            .build();
    // The registration is keyed by the registry uuid, which is also the service identity used when
    // registering the bootstrap device.
    serviceRegistry.store(registryUuid, registration);
    logMessage(LEVEL_INFO, this,
        "Created bootstrap registry service registration %s with %s",
        registryUuid,
        Lists.transform(serviceAddresses, new EndpointFormatter()));
  }

  /**
   * Writes the default records of a fresh database in one batch transaction opened on the version
   * information table: cluster info, version, a default tenant, system configuration, policy rules
   * and a default notification rule. commit is the last statement, so an exception before it
   * leaves the batch uncommitted when try-with-resources closes it.
   */
  private void initializeDatabase(String clusterUuid) {
    try (DatabaseTransaction tx =
             database.getTable(TableHandle.VERSION_INFORMATION)
                 .newBatch()) {
      ClusterInfo.initialize(clusterUuid,
          database.getTable(TableHandle.CLUSTER_CONFIGURATION),
          tx);

      // Random ids are generated per bootstrap. The tenant id serves both as the record key and as
      // the tenant's own id field, and likewise for the notification rule.
      String defaultTenantId = UUID.randomUUID().toString();
      String defaultNotificationRuleId = UUID.randomUUID().toString();

      // The stored schema version is the tables' current version, the same value handed to the
      // migrator in the constructor.
      database.getTable(TableHandle.VERSION_INFORMATION).putIn(
          "versionInfoKey",
          VersionInformation.newBuilder()
              .setDatabaseVersion(database.getVersion())
              .build(),
          tx);

      database.getTable(TableHandle.TENANT_DOMAINS).putIn(
          defaultTenantId,
          TenantDomainConfiguration.newBuilder()
              .setName("My Tenant")
              .setTenantId(defaultTenantId)
              .addRestrictToNetwork("0.0.0.0/0")
              .addRestrictToNetwork("::0/0")
              .setOBSOLETEDefault(true)
              .build(),
          tx);

      // System defaults are stored under the single key ALL, with the S3 proxy set to authenticate
      // against the registry's user database.
      database.getTable(TableHandle.SYSTEM_CONFIGURATION).putIn(
          "ALL",
          SystemConfigDatabase.getDefaultConfiguration()
              .toBuilder().setS3Proxy(
                  GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig
                      .newBuilder().setAuthenticationType(
                      GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig
                          .AuthenticationType.REGISTRY_USER_DATABASE))
              .build(),
          tx);

      PolicyRuleStore.initialize(database.getTable(TableHandle.POLICY_RULES),
          tx);

      database.getTable(TableHandle.NOTIFICATION_RULES).putIn(
          defaultNotificationRuleId,
          NotificationRules.createDefault(defaultNotificationRuleId),
          tx);

      // The license key is imported only when the config file supplies a non-empty one. It is
      // written through LicenseManager on the license table, not through tx.
      if (!hostConfig.getLicenseKey().isEmpty()) {
        logMessage(LEVEL_INFO, this,
            "Importing license key from .cfg on bootstrap");
        LicenseManager.storeLicenseKey(
            this.database.getTable(TableHandle.LICENSE_KEY),
            hostConfig.getLicenseKey());
      }

      tx.commit();
    }
  }

  /**
   * Brings the node up in a fixed order. First it finds or bootstraps the database device and
   * starts the coordinator. Next it collects the devices from the device manager's initial scan,
   * brings the first database online as primary, and registers the devices and the service. Last
   * it starts the device manager, the inspector, the replication router and the monitors.
   */
  void initialize(NetworkSettings networkSettings)
      throws ErrorResponseException {
    // A device counts as mounted when its registry directory already contains a .dbl log file.
    // Otherwise bootstrapNewCluster may create one, or it may leave the node as a spare.
    String devDir = findMountedRegistryDevice(deviceScanner);
    if (devDir != null) {
      logMessage(LEVEL_INFO, this,
          "Found mounted Registry device at %s", devDir);
    } else {
      logMessage(LEVEL_INFO, this,
          "Could not find mounted Registry device, trying to mount one or" +
              " bootstrap a new cluster");
      bootstrapNewCluster();
    }

    registryCoordinator.start();

    // The list is set before the listener is added, so onDeviceAdded calls during the initial scan
    // are queued rather than registered. After waitUntilInitialized the list is detached and set
    // to null, so later additions register immediately.
    pendingDevices = new ArrayList<>();
    try {
      deviceManager.addListener(this);
      deviceManager.waitUntilInitialized();
    } catch (InterruptedException | RejectedExecutionException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }
    List<HardwareDevice> devices = pendingDevices;
    pendingDevices = null;

    // Only the first device with a database in map iteration order is handled. Its remote replicas
    // are purged, and the call waits until it becomes primary before any device is registered.
    for (RegistryDevice device : registryDevices.values()) {
      if (device.hasDatabase()) {
        device.purgeRemoteReplicas();
        device.awaitPrimary();
        break;
      }
    }

    logMessage(LEVEL_INFO, this,
        "Registering %d devices that were found during initial scan",
        devices.size());
    try {
      // Only the first registered device gets true. The variable is then reused for the service
      // registration: it stays true with zero devices and is false with one or more. For example,
      // devices A and B register with true and false, and the service registers with false.
      boolean firstRegistryNode = true;
      for (HardwareDevice device : devices) {
        deviceManager.registerDevice(device,
            hostConfig.getUUID(),
            ServiceConfigs.getClusterName(hostConfig),
            firstRegistryNode);
        firstRegistryNode = false;
      }

      // The service configuration is read through the registry client after the devices are
      // registered, and its network list replaces the authorizer's trusted networks.
      REMOTECONFIGURATION.RemoteServiceConfiguration config =
          ServiceConfigs.createServiceConfiguration(
              hostConfig,
              DIRTYPES.ServiceOrDeviceType.DIRECTORY_SERVICE,
              deviceManager.getRegistryClient());
      this.networkAuthorizer.updateTrustedNetworks(
          config.getServiceNetworkList());

      ServiceRegistrar.register(
          deviceManager.getRegistryClient(),
          hostConfig,
          firstRegistryNode,
          statusDispatcher.getToken());
    } catch (AccessDeniedException e) {
      // Without a license the registry's own setup is refused like every other service's: it
      // runs on unregistered, its features off, and answers the others' setups with the refusal.
      logMessage(LEVEL_ERROR, this, "Registry service was not set up: %s", e.getMessage());
    } catch (Exception e) {
      // Any other failure ends the process with exit code 5, so the components started below are
      // never reached.
      logMessage(LEVEL_ERROR, this,
          "Could not register service or devices during startup, " +
              "exiting with error to restart service. Details: %s", e);
      ProcessExit.exit(5);
    }

    // Started only after registration, so these components begin work with the devices and the
    // service already registered.
    deviceManager.start();
    deviceInspector.start();
    replicationRouter.start();

    startLeaseAndMonitors();
  }

  /**
   * Starts the connection tester, the clock-skew checker and the replica-count monitor. shutdown
   * null-checks these fields because they are set only here.
   */
  void startLeaseAndMonitors() {
    connectionTester = new ConnectionTester(channelFactory,
        hostConfig.getUUID().toString());
    connectionTester.start();

    // The skew is checked against the lease timeout in two tiers: above the full timeout is an
    // error, above half of it a warning. With the default 250 ms skew, a 400 ms timeout would warn
    // (250 > 200) and a 200 ms timeout would log an error. Neither tier stops startup.
    if (MAX_CLOCK_SKEW.getInMs() > ReplicationSender.dmaxTimeout.getInMs()) {
      logMessage(LEVEL_ERROR, this,
          "Maximum permitted clock skew between registries (%d) is higher " +
              "than lease tolerance (%d)." +
              "*** YOUR SYSTEM WILL NOT WORK CORRECTLY. " +
              "THIS CAN CAUSE DATA LOSS *** USE AT YOUR OWN RISK ***",
          MAX_CLOCK_SKEW.getInMs(),
          ReplicationSender.dmaxTimeout.getInMs());
    } else if (MAX_CLOCK_SKEW.getInMs() > ReplicationSender.dmaxTimeout.getInMs() / 2) {
      logMessage(LEVEL_WARN, this,
          "Maximum permitted clock skew between registries (%d) is higher " +
              "than recommended tolerance (%d). " +
              "This configuration can lead to sevice unavailability.",
          MAX_CLOCK_SKEW.getInMs(),
          ReplicationSender.dmaxTimeout.getInMs() / 2);
    }

    // The checker shares the service executor; it is started, then added as a replica status
    // listener.
    timeSyncChecker = new TimeSyncChecker(
        MAX_CLOCK_SKEW.getInMs(), replicaStatus, channelFactory,
        serviceExecutor);
    timeSyncChecker.start();
    replicaStatus.addListener(timeSyncChecker);

    // The monitor is given the registryDevices map itself, together with the versioned store, the
    // shared executor and a new MailSender.
    deviceHealthMonitor =
        new ReplicaCountMonitor(
            registryDevices, replicaStatus, hostConfig, versionedStore,
            serviceExecutor, new MailSender());
    deviceHealthMonitor.start();
  }

  /**
   * Stops the coordinator first, then the placement calculators, then takes each registry device
   * offline. A device that fails to go offline is logged, and the loop moves on to the rest. The
   * monitors, the executor and the replication router follow; the null checks let this run even
   * when startLeaseAndMonitors never ran.
   */
  void shutdown() {
    registryCoordinator.shutdown();
    for (PlacementCalculator d : deviceWrappers.values()) {
      d.shutdown();
    }
    // The databases are closed (their lease lock files released), so a restart needs no recovery.
    for (RegistryDevice device : registryDevices.values()) {
      try {
        device.goOffline();
      } catch (ErrorResponseException e) {
        logError(LEVEL_ERROR, this, e);
      }
    }

    if (timeSyncChecker != null) {
      timeSyncChecker.shutdown();
    }

    if (deviceHealthMonitor != null) {
      deviceHealthMonitor.shutdown();
    }
    if (connectionTester != null) {
      connectionTester.shutdown();
    }

    serviceExecutor.shutdown();
    replicationRouter.shutdown();
  }

  /**
   * Brings a reported hardware device up as a registry device. It ensures the directory exists and
   * rejects devices or databases that belong to another cluster. It then puts the device online
   * and into replication, wraps it in a PlacementCalculator and records it in both maps. Any
   * ErrorResponseException is logged and cleaned up through onDeviceRemoved.
   */
  @Override
  public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status) {
    try {
      DeviceTarget tgt = new DeviceTarget(device.getDeviceId(),
          DIRTYPES.ServiceOrDeviceType.DIR_DEVICE);

      File rootDirectory =
          new File(device.getDirectory(), REGISTRY_DIR_NAME);
      // A failure to create the directory is only logged; the RegistryDevice below is still built
      // on that path.
      if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
        logMessage(LEVEL_ERROR, this,
            "Registry device root directory '%s' could not be created.",
            rootDirectory);
      }

      // Adding the same id twice is treated as a programming error, checked only when assertions
      // are enabled.
      assert !deviceWrappers.containsKey(device.getDeviceId()) : device.getDeviceId() + " already added";
      // The cluster check applies only when both sides know a cluster. A device with no cluster
      // uuid, or a node that has not yet learned one, passes through.
      if ((clusterUuid != null) && !Strings.isNullOrEmpty(device.getClusterUuid())) {
        if (!clusterUuid.equals(device.getClusterUuid())) {
          logMessage(LEVEL_ERROR, this,
              "Registry device '%s' is bound to " +
                  "cluster %s, but this Registry is part of cluster %s. " +
                  "Ignoring device.",
              rootDirectory,
              device.getClusterUuid(),
              clusterUuid);
          return;
        }
      }

      RegistryDevice rdev =
          new RegistryDevice(
              tgt,
              this.databaseConfig,
              new File(device.getDirectory(), REGISTRY_DIR_NAME),
              replicaStatus,
              serviceBus,
              rpcTransport,
              channelFactory,
              databaseRegistry,
              watchdogRegistry);

      // The device goes online and joins replication before its database name is checked, which is
      // why the rejection branch below has to reverse both steps.
      rdev.goOnline();
      replicationRouter.addDevice(device.getDeviceId(),
          rdev.getReplica());
      deviceReplicaRegistry.addDevice(device.getDeviceId(),
          rdev.getReplica());

      if (rdev.getDbName() != null) {
        // The first device with a database and a cluster uuid fixes clusterUuid for the node; a
        // device without a cluster uuid leaves it null.
        if (clusterUuid == null) {
          clusterUuid = device.getClusterUuid();
        }
        if (clusterUuid != null) {
          // Only names containing registry-db- are checked, and the check is a substring test for
          // the cluster uuid. For example, with clusterUuid u1 a database named registry-db-u2 is
          // rejected, while a name without registry-db- is accepted unchecked.
          if (rdev.getDbName().contains("registry-db-")) {
            if (!rdev.getDbName().contains(clusterUuid)) {
              logMessage(LEVEL_ERROR, this,
                  "Registry device '%s' has " +
                      "database of cluster %s, but this Registry is part of " +
                      "cluster %s. " +
                      "Ignoring device.",
                  rootDirectory,
                  rdev.getDbName(),
                  clusterUuid);
              // The device was already put online and added to replication above, so it is removed
              // from replication and taken offline again before returning. It is never placed in
              // the device maps in this case.
              replicationRouter.removeDevice(device.getDeviceId());
              deviceReplicaRegistry.removeDevice(device.getDeviceId());
              rdev.goOffline();
              return;
            }
          }
        }
      }

      // The wrapper is started before both maps are updated; until the device is in
      // registryDevices, onDeviceStatusChanged ignores its id.
      PlacementCalculator tgtDev = new PlacementCalculator(rdev);
      tgtDev.start();
      deviceWrappers.put(device.getDeviceId(), tgtDev);
      registryDevices.put(device.getDeviceId(), rdev);

      // During initialize's initial scan the device is only queued. Otherwise it is registered
      // right away with firstRegistryNode false, and an IOException becomes an IO_ERROR handled by
      // the outer catch.
      if (this.pendingDevices != null) {
        this.pendingDevices.add(device);
      } else {
        try {
          this.deviceManager.registerDevice(device,
              hostConfig.getUUID(),
              ServiceConfigs.getClusterName(hostConfig),
              false);
        } catch (IOException e) {
          throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        }
      }

      // Status page and tracker registration come last, after the device is in the maps and
      // registered.
      statusPage.registerDevice(tgt, device.getDirectory());
      registerDeviceStatus(rdev);

      logMessage(LEVEL_INFO, this,
          "Started Registry device %d", device.getDeviceId());
    } catch (ErrorResponseException e) {
      logMessage(LEVEL_ERROR, this,
          "Starting device %d failed: %s", device.getDeviceId(), e);
      // Cleanup goes through onDeviceRemoved. If the failure came before the maps were filled, its
      // status-change step only logs a warning for the unknown id.
      onDeviceRemoved(device.getDeviceId());
    }
  }

  @Override
  public void onDeviceRemoved(long devId) {
    try {
      onDeviceStatusChanged(devId, DIRDATAMODEL.StorageDevice.Status.OFFLINE);
      DeviceTarget tgt = new DeviceTarget(devId,
          DIRTYPES.ServiceOrDeviceType.DIR_DEVICE);

      this.deviceManager.deregisterDevice(devId, hostConfig.getUUID());
      this.statusPage.unregisterDevice(tgt);

      PlacementCalculator tgtDev = deviceWrappers.remove(devId);
      if (tgtDev != null) {
        tgtDev.shutdown();
      }
      registryDevices.remove(devId);

      logMessage(LEVEL_INFO, this,
          "Stopped Registry device %d", devId);
    } catch (IOException e) {
      logMessage(LEVEL_ERROR, this,
          "Stopping device %d failed: %s", devId, e);
    }
  }

  @Override
  public void onDeviceStatusChanged(long devId,
                                    DIRDATAMODEL.StorageDevice.Status status) {
    RegistryDevice device = registryDevices.get(devId);
    PlacementCalculator tgtDev = deviceWrappers.get(devId);

    if (device == null) {
      logMessage(LEVEL_WARN, this,
          "(d:%d) Ignoring device mode change notification (%s) for " +
              "unknown registry device %d",
          devId, status, devId);
      return;
    }

    if (tgtDev.getStatus() == status) {
      if (status == DIRDATAMODEL.StorageDevice.Status.ONLINE) {
        registerDeviceStatus(device);
      }
      return;
    }

    try {
      // A move into an unavailable status first releases volume usage and records the device
      // offline. If KEEP_ALL_DEVICES_ONLINE is set, the change is dropped instead, and the wrapper
      // keeps its old status.
      if (PlacementCalculator.isUnavailable(status)) {
        if (!KEEP_ALL_DEVICES_ONLINE.get()) {
          this.registryCoordinator.releaseVolumeUsage();
          statusTracker.recordOffline(device.getDevice().toString());
        } else {
          logMessage(LEVEL_WARN, this,
              "Ignoring mode change to %s for device %d", status, devId);
          return;
        }
      }

      // Both flags compare the new status with the wrapper's current one, so they must be computed
      // before updateStatus overwrites it. They decide whether the device joins or leaves
      // replication below.
      boolean onlineStatusChanged = tgtDev.isActivating(status);
      boolean offlineStatusChanged = tgtDev.isDeactivating(status);

      tgtDev.updateStatus(status);

      if (status == DIRDATAMODEL.StorageDevice.Status.ONLINE) {
        registerDeviceStatus(device);
      }

      if (onlineStatusChanged) {
        replicationRouter.addDevice(devId, device.getReplica());
        deviceReplicaRegistry.addDevice(devId, device.getReplica());
      } else if (offlineStatusChanged) {
        replicationRouter.removeDevice(devId);
        deviceReplicaRegistry.removeDevice(devId);
      }
    } catch (Throwable t) {
      // Any Throwable is logged here, so a failing change does not propagate to the caller.
      logError(this, "Changing device mode to " + status + " failed", t);
    }
  }

  /**
   * The status tracker is fed only in replicated mode, keyed by the device's string form.
   */
  private void registerDeviceStatus(RegistryDevice device) {
    if (isReplicated()) {
      statusTracker.registerDevice(device.getDevice().toString(),
          device.getRegistryDb());
    }
  }

  /**
   * Returns the directory of a scanned device whose registry log folder holds at least one .dbl
   * file, or null if none does. list returns null when the folder is missing or not a directory,
   * and such devices are skipped. When several match, the first one in the set's iteration order
   * wins.
   */
  static String findMountedRegistryDevice(DeviceScanner deviceScanner)
      throws ErrorResponseException {
    try {
      Set<HardwareDevice> devices = deviceScanner.getScannedDevices();
      for (HardwareDevice d : devices) {
        File dbFile = new File(d.getDirectory(), REGISTRY_DIR_NAME +
            "/log/dirdb/");
        String[] dblFiles = dbFile.list();
        if (dblFiles == null) {
          continue;
        }

        for (String dblFile : dblFiles) {
          if (dblFile.endsWith(".dbl")) {
            return d.getDirectory().toString();
          }
        }
      }
      return null;
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }
  }

  @SneakyThrows
  static HardwareDevice findBootstrapDevice(DeviceScanner deviceScanner) {
    try {
      Set<HardwareDevice> devices = deviceScanner.getScannedDevices();
      // paranoia check: are there any Registry devices?
      List<HardwareDevice> directoryDevices = Lists.newArrayList();
      for (HardwareDevice d : devices) {
        if (d.getDeviceTypes().contains(
            DIRTYPES.ServiceOrDeviceType.DIR_DEVICE)) {
          directoryDevices.add(d);
        }
      }

      // Having no registry-typed device is not an error: null is returned, and bootstrapNewCluster
      // returns without creating a cluster.
      if (directoryDevices.size() == 0) {
        logMessage(LEVEL_WARN, RegistryService.class,
            "Could not find any mounted Peldavik devices with type Registry " +
                "locally (none of the mount points nor devices in %s " +
                "contain a marker file with type DIR_DEVICE). " +
                "If this Registry is supposed to bootstrap a cluster, " +
                "please create a bootstrap device and restart the service. " +
                "Assuming this is a spare Registry, so the service will wait " +
                "for a Registry device to be discovered later.",
            RegistryService2.deviceDirectory.get());
        return null;
      }

      // Find the uninitialized bootstrap device
      HardwareDevice uninitializedDevice = null;
      // This scans only registry-typed devices.
      for (HardwareDevice d : directoryDevices) {
        if (d.needsDeviceId()) {
          if (uninitializedDevice != null) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Found two uninitialized bootstrap device: " +
                    uninitializedDevice.getDirectory().getAbsolutePath() +
                    " and " + d.getDirectory().getAbsolutePath() + ". " +
                    "You must only have one bootstrap device initialized " +
                    "with qbootstrap.");
          }
          uninitializedDevice = d;
        }
      }

      // The second pass runs only when a candidate exists. With none, initialized devices are
      // acceptable and null is returned.
      if (uninitializedDevice != null) {
        for(HardwareDevice d : directoryDevices) {
          if (d.hasDeviceId()) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Found uninitialized bootstrap devices at " +
                uninitializedDevice.getDirectory().getAbsolutePath() +
                " and an initialized device at " +
                d.getDirectory().getAbsolutePath() +
                ". This may be a leftover from a previous installation. " +
                    "Wipe it with wipefs -a " + d.getDirectory().getAbsolutePath());
          }
        }
      }

      return uninitializedDevice;
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }
  }

  @Override
  public Table2 getTable(TableHandle tableHandle) {
    return database.getTable(tableHandle);
  }

  @Override
  public SecondaryIndex getTableIndex(TableHandle tableHandle) {
    return database.getSecondaryTable(tableHandle);
  }

  @Override
  public Iterable<Table2> getAllTables() {
    return database.getTables();
  }

  /**
   * Replication is fixed by the database config. The constructor's replicated-only registrations,
   * its choice of versioned store and registerDeviceStatus all branch on it.
   */
  private boolean isReplicated() {
    return databaseConfig.isReplicationEnabled();
  }

  /**
   * Delegates the refresh to the coordinator's device monitor; no state of this class changes.
   */
  public void refresh() {
    registryCoordinator.refreshDeviceMonitor();
  }
}
