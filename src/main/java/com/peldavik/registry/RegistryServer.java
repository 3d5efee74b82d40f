/*
 * Builds the registry's stores over the directory tables, gives them to the registry's RPC
 * services and registers each service on the RPC server passed in, all inside the constructor.
 * Many parts subscribe to primary-role changes through the replica status, or to table changes
 * through the table router, so they load, start or stop work as this replica gains or loses the
 * primary role. The system state provider is installed in the constructor, but its status page and
 * periodic monitors are deferred to start(), along with the task scraper's listener, the
 * notification HTTP client and the failure-domain refresh. The expected order of calls is
 * constructor, then start(), then shutdown(); shutdown() tolerates start() never having run.
 */
package com.peldavik.registry;

import com.peldavik.alerting.AlertStore;
import com.peldavik.common.nettest.NetworkTestService;
import com.peldavik.registry.certificate.FederationService;
import com.peldavik.registry.certificate.TargetResolverService;
import com.peldavik.registry.database.accounting.FederationDatabase;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.networktest.NetworkTestManagementService;
import com.peldavik.registry.quota.QuotaService;
import com.peldavik.registry.resolver.EndpointResolver;
import com.peldavik.registry.service.TimeSourceService;
import com.peldavik.registry.usage.AccountingService;
import com.peldavik.common.policies.PresetIds;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.core.repeats.tasks.GetTasksVisitor;
import com.peldavik.f.repeats.DecisionActions;
import com.peldavik.f.repeats.HealthManager;
import com.peldavik.f.repeats.HealthManagerService;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.authorization.AclResolver;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.HttpClient2;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.registry.certificate.VolumeRegistryService;
import com.peldavik.registry.placement.MetadataDeviceContext;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.placement.PlacementStatusPage;
import com.peldavik.registry.publisher.MappingStreamer;
import com.peldavik.registry.publisher.VolumeInfoStreamer;
import com.peldavik.registry.volumes.BucketService;
import com.peldavik.registry.volumes.NameValidator;
import com.peldavik.registry.volumes.VolumeCreator;
import com.peldavik.registry.volumes.VolumeRenamer;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.common.authorization.CredentialStore2;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.registry.audit.AuditLogStore;
import com.peldavik.registry.authentication.UserAuthenticator;
import com.peldavik.registry.authentication.UserService;
import com.peldavik.registry.certificate.AuditLogService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.alerts2.RegistryMetricsRefresher;
import com.peldavik.alerts2.VolumeMetricsUpdater;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.registry.certificate.CertificateService;
import com.peldavik.registry.certificate.QuotaStatusPage;
import com.peldavik.registry.certificate.DeviceDynamicInfoProvider;
import com.peldavik.registry.certificate.VolumeDynamicInfoProvider;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.database.maintenance.TaskRecordStore;
import com.peldavik.systemstate.SystemStateFactory;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.registry.certificate.ConfigurationService;
import com.peldavik.registry.certificate.LabelService;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.certificate.ReplicaSetService;
import com.peldavik.registry.certificate.SessionModel;
import com.peldavik.registry.certificate.TenantService;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.configuration.NetworkSettings;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.CertificateDatabase;
import com.peldavik.registry.database.accounting.ClusterInfo;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.SystemConfigDatabase;
import com.peldavik.registry.database.accounting.TenantConfigManager;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.registry.database.accounting.UserStore2;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.definition.DirectoryTables;
import com.peldavik.registry.database.tables.NotificationRules;
import com.peldavik.registry.database.usage.AccountingRegistry;
import com.peldavik.registry.database.usage.QuotaRegistry;
import com.peldavik.registry.database.usage.SystemStats;
import com.peldavik.registry.externallocation.ExportGroupService;
import com.peldavik.registry.externallocation.ExternalLocationHandler;
import com.peldavik.registry.policies.AutoPoliciesProvider;
import com.peldavik.registry.policies.PolicyRuleStore;
import com.peldavik.registry.policies.PolicyService;
import com.peldavik.registry.policies.PresetRegistry;
import com.peldavik.registry.publisher.DeviceStateStreamer;
import com.peldavik.registry.publisher.DynamicDevicePublisher;
import com.peldavik.registry.quota.QuotaNotifier;
import com.peldavik.registry.resolver.LocalRegistryResolver;
import com.peldavik.registry.resolver.NetworkEndpointResolver;
import com.peldavik.registry.usage.UsageReporter;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.systemstate.DefectTracker;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * The registry's RPC services over the registry database: builds the stores over the directory
 * tables and the registry RPC service, and registers it on the service's RPC server.
 */
public class RegistryServer {

    /**
     * Shared worker pool, handed to most services and streamers; start() also schedules the
     * failure-domain refresh on it.
     */
    private final NamedThreadPool executor;
    /**
     * Audit log shared by the device registry, certificate service, tenant manager, policy rules,
     * system state, snapshot manager and mail sender; shutdown() flushes it.
     */
    private final AuditLogService auditLog;
    /**
     * Read by the registry service and the system state factory, and also run as a periodic task
     * once start() has scheduled it.
     */
    private final FailureDomainResolver failureDomains;
    /**
     * Listens to device registry changes; refreshDeviceMonitor() pushes its periodic update.
     */
    private final DynamicDevicePublisher placementStreamer;
    private final com.peldavik.registry.certificate.RegistryService registryService;
    /**
     * Usage cache shared by the volume database, quotas, accounting streams and metrics updater;
     * releaseVolumeUsage() writes it back.
     */
    private final UsageCache usageCache;
    /**
     * Deferred part of the system state setup returned by prepareSystemState; it is run once, from
     * start().
     */
    private final Runnable systemStateInstall;
    /**
     * Not final because the deferred system state setup assigns it; it stays null until start()
     * has run, which shutdown() checks.
     */
    private ScheduledExecutorService monitorExecutor;
    /**
     * Created in the constructor but started only in start() and stopped in shutdown().
     */
    private final HttpClient2 notificationHttp;
    /**
     * Single-thread scheduler the health manager runs on; its threads report uncaught exceptions
     * to the fatal error handler.
     */
    private final ScheduledExecutorService healthManagerExecutor;
    /**
     * Two-thread scheduler shared by the maintenance task executor and the task scraper.
     */
    private final ScheduledExecutorService taskExecutor;
    /**
     * Built in the constructor but subscribed to primary changes only in start(), after the system
     * state is installed.
     */
    private final com.peldavik.registry.database.maintenance.TaskScraper taskScraper;
    private final ReplicaStatus replicaStatus;

    /**
     * Handle of the periodic failure-domain refresh; null until start(), and cancelled in
     * shutdown().
     */
    private ScheduledFuture<?> failureDomainRefresh;

    /**
     * Wires every store and service in dependency order: configuration and audit log first, since
     * most later objects take them, then devices and sessions, usage and quotas, the registry
     * service and system state, and then the remaining services, which are registered as they are
     * built.
     */
    public RegistryServer(String[] registryServiceAddresses,
                          NamedThreadPool executor,
                          DirectoryTables database,
                          ReplicaSetSource versionedStore,
                          ReplicaSetService deviceTable,
                          RegistryConfig hostConfig,
                          ChannelFactory channelFactory,
                          RpcServer serviceBus,
                          StatusServer statusServer,
                          AccessControl accessControl,
                          DeviceManager deviceManager,
                          DeviceInspector deviceInspector,
                          NotificationSender mailSender,
                          QnsRegistration qns,
                          ReplicaStatus replicaStatus,
                          RuleRepository ruleStore,
                          AlertStore alertStore,
                          StatusPage2 statusPage,
                          UsageReporter usageReporter,
                          LocalRegistryResolver localResolver,
                          EvalEngine evalEngine,
                          UpdateListener tableRouter,
                          AvailabilityMonitor availabilityMonitor,
                          NetworkSettings networkSettings,
                          LicenseManager licenseSource) {
        this.executor = executor;
        this.replicaStatus = replicaStatus;

        // Service registrations are read by the session model, failure domains, system state,
        // accounting streams, network tests and the registry service.
        ServiceRegistrationQuery serviceStore =
                new ServiceRegistrationQuery(database.getTable(TableHandle.SERVICE_REGISTRY));
        // The configuration source starts from the host configuration; the system configuration
        // table is then set as its system config source.
        ConfigurationSource configurationSource = new ConfigurationSource(hostConfig);
        configurationSource.setSystemConfigSource(
                new SystemConfigDatabase(database.getTable(TableHandle.SYSTEM_CONFIGURATION)));
        // The QNS registration reads its settings through this configuration source.
        qns.setSystemConfigStore(configurationSource);

        // The audit store writes the AUDITING table and an index on event time; the service also
        // reads the configuration and uses the shared pool.
        auditLog = new AuditLogService(
                new AuditLogStore(database.getTable(TableHandle.AUDITING),
                        database.getSecondaryTable(TableHandle.AUDIT_EVENT_TIME_INDEX)),
                configurationSource, executor);
        // The audit log is told when this replica gains or loses the primary role.
        replicaStatus.addListener(auditLog);
        // Changes made through the replica set service are audited here as well.
        deviceTable.setAuditLog(auditLog);
        // Certificate authorities, certificates and signing requests are held in three separate
        // tables.
        CertificateDatabase certificateDatabase = new CertificateDatabase(
                database.getTable(TableHandle.CERTIFICATE_AUTHORITIES),
                database.getTable(TableHandle.CERTIFICATES),
                database.getTable(TableHandle.CERTIFICATE_SIGNING_REQUESTS));
        CertificateService certificateService =
                new CertificateService(certificateDatabase, replicaStatus, auditLog, executor, accessControl);
        // The certificate service is limited to 2 workers of its own, apart from the general pool.
        serviceBus.registerInterfaceWithPoolSize(certificateService, 2);
        // The rule and alert stores are bound to the RULES and ALERTS tables here.
        ruleStore.setTable(database.getTable(TableHandle.RULES));
        alertStore.setTable(database.getTable(TableHandle.ALERTS));

        // Devices are stored with an id counter table and three secondary indexes: filesystem
        // UUID, service location, and model plus serial number.
        DeviceRegistry deviceStore = new DeviceRegistry(
                database.getTable(TableHandle.DEVICES),
                database.getTable(TableHandle.DEVICE_ID_COUNTER),
                database.getSecondaryTable(TableHandle.DEVICE_FS_UUID_INDEX),
                database.getSecondaryTable(TableHandle.DEVICE_SERVICE_LOCATION_INDEX),
                database.getSecondaryTable(TableHandle.DEVICE_MODEL_SERIAL_NO_INDEX),
                auditLog);

        // Sessions are built from service registrations, with availability taken from the
        // availability monitor.
        SessionModel sessionModel = new SessionModel(serviceStore, availabilityMonitor);
        failureDomains = new FailureDomainResolver(database.getTable(TableHandle.FAILURE_DOMAINS), serviceStore);

        // Both streamers are added as device registry listeners below, so each device change
        // reaches both.
        DeviceStateStreamer deviceStateStreamer = new DeviceStateStreamer(executor);
        placementStreamer = new DynamicDevicePublisher(replicaStatus, executor);
        deviceStore.addListener(deviceStateStreamer);
        deviceStore.addListener(placementStreamer);

        // Usage flows from the usage cache into the accounting registry and then into the quota
        // registry.
        AccountingRegistry accounting = new AccountingRegistry();
        // Per-volume usage is cached over the VOLUME_USAGE table and reported to the accounting
        // registry.
        usageCache = new UsageCache(database.getTable(TableHandle.VOLUME_USAGE), accounting);
        SystemStats systemStats = new SystemStats();
        // Quota notifications are sent through the mail sender.
        QuotaNotifier quotaNotifier = new QuotaNotifier(mailSender);
        QuotaRegistry quotaRegistry = new QuotaRegistry(usageCache, systemStats);
        // The usage changes reach the quotas the quota manager enforces (the system state's, once it is built).
        accounting.setListener(quotaRegistry);
        QuotaManager quotaManager = new QuotaManager(quotaRegistry, quotaNotifier);

        // License features combine the configuration with the license source; they feed the
        // registry service and the system state.
        LicenseFeatureConstants licenseFeatures = new LicenseFeatureConstants(configurationSource, licenseSource);

        // Defects are tracked over the evaluation engine; the tracker is shared by the registry
        // service and the health manager.
        DefectTracker defectTracker = new DefectTracker(evalEngine);
        // RPC interfaces are registered before the RPC server starts.
        registryService = new com.peldavik.registry.certificate.RegistryService(
                deviceStore,
                serviceStore,
                new ClusterInfo(database.getTable(TableHandle.CLUSTER_CONFIGURATION)),
                sessionModel,
                failureDomains,
                auditLog,
                new CertificateDatabase(database.getTable(TableHandle.CERTIFICATE_AUTHORITIES),
                        database.getTable(TableHandle.CERTIFICATES),
                        database.getTable(TableHandle.CERTIFICATE_SIGNING_REQUESTS)),
                deviceStateStreamer,
                placementStreamer,
                qns,
                configurationSource,
                new NetworkEndpointResolver(networkSettings),
                licenseFeatures,
                accessControl,
                quotaManager,
                defectTracker,
                database.getTable(TableHandle.SECRETS));
        // The streamer was passed into the registry service, so the registry service can only
        // become its content provider through this setter, once both exist.
        placementStreamer.setContentProvider(registryService);
        // The volumes, labels, tenants and policy rules the system state and the services share.
        VolumeDatabase volumeDatabase = new VolumeDatabase(database.getTable(TableHandle.VOLUME_REGISTRY),
                database.getSecondaryTable(TableHandle.VOLUME_NAME_INDEX));
        // Volume records are joined with their cached usage.
        volumeDatabase.setUsage(usageCache);
        LabelManager labelManager = new LabelManager(database.getTable(TableHandle.LABELS));
        // Tenant domains are tied to volumes and audited.
        TenantConfigManager tenantManager = new TenantConfigManager(database.getTable(TableHandle.TENANT_DOMAINS),
                volumeDatabase, auditLog);
        // The auto policies and the preset registry each need the other; the setter call after
        // both are built closes that loop.
        AutoPoliciesProvider autoPolicies = new AutoPoliciesProvider(deviceStore);
        PresetRegistry presets = new PresetRegistry(autoPolicies);
        autoPolicies.setPolicyPresetProvider(presets);
        // The rule store is given the built-in default rules next to its two tables, so the
        // built-in rules sit below the table's own rules.
        PolicyRuleStore policyRules = new PolicyRuleStore(database.getTable(TableHandle.POLICY_RULE_SETS),
                database.getTable(TableHandle.POLICY_RULES), defaultPolicyRules(), presets, auditLog);
        // The automatic presets are updated on device changes and on primary-role changes.
        deviceStore.addListener(autoPolicies);
        replicaStatus.addListener(autoPolicies);
        replicaStatus.addListener(policyRules);
        // A volume's configuration is derived from the policy rules, its tenant and its labels.
        VolumeConfigFactory volumeConfigs = new VolumeConfigFactory(policyRules, tenantManager, labelManager);
        VolumeDynamicInfoProvider volumeInfos = new VolumeDynamicInfoProvider(usageCache, evalEngine);
        // Installs the system state provider now, so the services registered below can rely on it;
        // the part that needs the status server and monitor threads is kept for start().
        systemStateInstall = prepareSystemState(database, replicaStatus, serviceStore, deviceStore, sessionModel,
                quotaManager, systemStats, licenseFeatures, evalEngine, statusServer, channelFactory, versionedStore,
                volumeDatabase, labelManager, volumeConfigs, volumeInfos);
        // Registered only after prepareSystemState has installed the provider, as that method's
        // comment requires.
        serviceBus.registerInterface(registryService);

        // Configuration, users, tenants, policy rules, labels and notification rules.
        UserStore2 userStore = new UserStore2(database.getTable(TableHandle.USERS));
        // The roles and tenants of the users who send requests: the user table's, read again when
        // this replica becomes primary and whenever the table changes.
        Runnable loadUsers = () -> {
            // Builds a new credential store from the full user list each time and hands it to
            // access control, instead of updating the store already in use.
            CredentialStore2 users = new CredentialStore2();
            userStore.listUsers().forEach(users::update);
            accessControl.setAuthorizationManager(users);
        };
        // Users are reloaded only when this replica becomes primary; losing the role leaves the
        // last loaded set in place.
        replicaStatus.addListener(new DatabaseListener() {
            @Override
            public void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
                if (isPrimary) {
                    loadUsers.run();
                }
            }
        });
        // Any change to the USERS table rebuilds the whole credential store.
        tableRouter.addListener(TableHandle.USERS, table -> loadUsers.run());
        TenantRepoUpdater tenantRepository = new TenantRepoUpdater();
        // The tenant repository follows the tenant manager and the primary role.
        tenantRepository.initialize(tenantManager, replicaStatus);
        // External storage locations are checked against the license source.
        ExternalLocationHandler externalLocations = new ExternalLocationHandler(database.getTable(TableHandle.EXTERNAL_STORAGE_LOCATIONS), licenseSource);
        UserService userService = new UserService(new UserAuthenticator(configurationSource, userStore), userStore);
        // The configuration service covers failure domains, users, quota pools, virtual IP
        // configuration, alert rules, external locations, exports and cluster info, using a second
        // quota manager over the quota pool tables.
        ConfigurationService configurationService = new ConfigurationService(configurationSource,
                database.getTable(TableHandle.FAILURE_DOMAINS), database.getTable(TableHandle.USERS), userService,
                database.getTable(TableHandle.QUOTA_POOLS),
                new com.peldavik.registry.database.accounting.QuotaManager(database.getTable(TableHandle.QUOTA_POOLS),
                        database.getSecondaryTable(TableHandle.QUOTA_POOLS_BY_CONSUMER), quotaManager),
                database.getTable(TableHandle.VIRTUAL_IP_CONFIGURATION),
                ruleStore,
                externalLocations,
                new ExportGroupService(database.getTable(TableHandle.EXPORTS)),
                new ClusterInfo(database.getTable(TableHandle.CLUSTER_CONFIGURATION)), licenseSource,
                accessControl, executor);
        // Changes to the system configuration table are passed to the configuration service.
        tableRouter.addListener(TableHandle.SYSTEM_CONFIGURATION, configurationService);
        serviceBus.registerInterface(configurationService);
        serviceBus.registerInterface(userService);
        serviceBus.registerInterface(new TenantService(tenantManager, labelManager, tenantRepository, accessControl,
                executor));
        serviceBus.registerInterface(new PolicyService(policyRules, presets, executor));
        serviceBus.registerInterface(new LabelService(labelManager));
        serviceBus.registerInterface(new NotificationRules(database.getTable(TableHandle.NOTIFICATION_RULES)));
        // The alert and quota notifications go out through the notification rules: the SMTP server
        // of the configuration, the audit log (PagerDuty over this HTTP client, where its settings are set).
        notificationHttp = new HttpClient2(ServerHelper.createHttpClient());
        // The mail sender gets the notification rules table, the configuration, the audit log and
        // the HTTP client; that client is started only in start().
        mailSender.connect(database.getTable(TableHandle.NOTIFICATION_RULES), configurationSource, notificationHttp,
                auditLog);

        // The registry's services for quotas, accounting, buckets, time and network tests, and the
        // other services the registry answers.
        QuotaService quotaService = new QuotaService(quotaManager, executor);
        // Quota events raised by the quota manager are handled by the quota service.
        quotaManager.setEventProcessor(quotaService);
        serviceBus.registerInterface(quotaService);
        serviceBus.registerInterface(new AccountingService(usageCache));
        // The usage of the metadata services' volumes, taken in from their accounting streams while primary.
        com.peldavik.registry.database.accounting.AccountingSubscriber accountingStreams =
                new com.peldavik.registry.database.accounting.AccountingSubscriber(usageCache, serviceStore,
                        volumeDatabase, channelFactory, hostConfig.getUUID().toString());
        // The subscriber reacts to the primary role and to changes in service registrations, so it
        // can follow the metadata services as they come and go.
        replicaStatus.addListener(accountingStreams);
        tableRouter.addListener(TableHandle.SERVICE_REGISTRY, accountingStreams);
        serviceBus.registerInterface(new TimeSourceService());
        serviceBus.registerInterface(new NetworkTestManagementService(serviceStore, executor));
        // The network test endpoint is identified by this host's UUID.
        serviceBus.registerInterface(new NetworkTestService(hostConfig.getUUID().toString()));
        // Volumes and buckets, placed on the metadata devices of the system state.
        NameValidator volumeNames = new NameValidator(volumeDatabase);
        // The gauge reads the metric selected by this path with the "db" label; adding it as a
        // consumer below is what lets the engine update it.
        MetricGauge primaryDeviceIds = new MetricGauge(evalEngine.select("/db/replication/primary_device_id", "db"));
        evalEngine.addConsumer(primaryDeviceIds);
        ConnectionFactory connections = new ConnectionFactory(channelFactory);
        // The metadata device context is shared by placement and the maintenance task factory.
        MetadataDeviceContext metadataDevices = new MetadataDeviceContext();
        PlacementService placement = new PlacementService(metadataDevices, new PlacementStatusPage(),
                primaryDeviceIds);
        // The volume creator is shared by the volume registry service and the bucket service.
        VolumeCreator volumeCreator = new VolumeCreator(tenantManager, volumeDatabase, quotaManager,
                externalLocations,
                volumeConfigs, labelManager, volumeNames, placement);
        VolumeInfoStreamer volumeInfoStreamer = new VolumeInfoStreamer(executor);
        // Changes to the volume registry table are streamed to the subscribed services.
        tableRouter.addListener(TableHandle.VOLUME_REGISTRY, volumeInfoStreamer);
        VolumeRegistryService volumeRegistry = new VolumeRegistryService(volumeDatabase, tenantManager,
                volumeInfos, placement, quotaManager, evalEngine,
                labelManager, volumeInfoStreamer, new MappingStreamer(executor), connections,
                volumeCreator, new VolumeRenamer(volumeNames), accessControl, new AclResolver());
        serviceBus.registerInterface(volumeRegistry);
        serviceBus.registerInterface(new BucketService(accessControl, volumeCreator));
        // The health manager checks and repairs the system state while the registry database is
        // primary here; its status and the services' mount errors go through HEALTHMANAGER.
        healthManagerExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).setNameFormat("R-healthmgr-%d").build());
        // The health manager runs on its own single-thread scheduler and dispatches events through
        // a volumes client that retries once per target.
        HealthManager healthManager = new HealthManager(replicaStatus, evalEngine, defectTracker, configurationSource,
                healthManagerExecutor, new EventDispatcher(new RegistryClientFactory(channelFactory)
                        .createVolumesClient(RetryOptions.RetryBehavior.ONCE_PER_TARGET),
                        connections, RetryOptions.RetryBehavior.ONCE_PER_TARGET),
                new GetTasksVisitor(deviceTable), new DeviceGroupHealth(DeviceContent.ContentType.DATA_DEVICE),
                new DecisionActions(mailSender));
        serviceBus.registerInterface(new HealthManagerService(healthManager));
        // Remote clusters are kept in REMOTE_CLUSTERS; federation also needs the registry
        // addresses the server was given.
        FederationDatabase federation = new FederationDatabase(database.getTable(TableHandle.REMOTE_CLUSTERS));
        serviceBus.registerInterface(new FederationService(executor, channelFactory, federation,
                new ClusterInfo(database.getTable(TableHandle.CLUSTER_CONFIGURATION)), configurationSource,
                registryServiceAddresses, accessControl));
        // The target resolver combines volumes, the registry service, replica sets, external
        // locations, federation and the network settings.
        serviceBus.registerInterface(new TargetResolverService(new EndpointResolver(volumeDatabase, registryService,
                versionedStore, database.getTable(TableHandle.EXTERNAL_STORAGE_LOCATIONS), federation,
                new NetworkEndpointResolver(networkSettings), networkSettings)));
        // The registry's task API: tasks asked for by users and services, queued for the task scheduler.
        TaskRecordStore taskRecords = new TaskRecordStore(database.getTable(TableHandle.MAINTENANCE_TASKS),
                        database.getSecondaryTable(TableHandle.MAINTENANCE_TASK_TARGET_INDEX),
                        database.getSecondaryTable(TableHandle.MAINTENANCE_TASK_RUNNING_AT_INDEX));
        // The maintenance API stores requested tasks in the task records and validates them
        // against volumes, external locations and the configuration.
        serviceBus.registerInterface(new com.peldavik.maintenance.MaintenanceApiImpl(
                new com.peldavik.common.ids.ServerContext(hostConfig.getUUID().toString()),
                taskRecords,
                new com.peldavik.maintenance.DeviceStatusUpdater(), volumeDatabase, accessControl,
                new com.peldavik.f.repeats.TaskValidator(volumeDatabase, externalLocations, configurationSource)));
        // The task scraper and scheduler: while this replica is primary they schedule the queued
        // tasks and hand them to their targets; the registry's own tasks run here.
        com.peldavik.statusserver.TaskStatusPage taskStatusPage = new com.peldavik.statusserver.TaskStatusPage();
        // Task progress is shown on this status page, which the maintenance task factory also
        // writes to.
        statusServer.registerModule(taskStatusPage);
        // Two threads, each reporting uncaught exceptions to the fatal error handler.
        taskExecutor = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).setNameFormat("R-tasks-%d").build());
        // Task clients start, update and stop tasks either locally, through the maintenance task
        // factory, or on remote targets through the maintenance factory.
        com.peldavik.registry.database.maintenance.client.MaintenanceTaskClientFactory taskClients =
                new com.peldavik.registry.database.maintenance.client.MaintenanceTaskClientFactory(
                        new com.peldavik.maintenance.StatusComponentWrapper(taskStatusPage,
                                new com.peldavik.maintenance.MaintenanceTaskFactory(replicaStatus, deviceManager,
                                        deviceTable, volumeRegistry,
                                        new com.peldavik.common.lookup.ProgressReporter(connections),
                                        metadataDevices, placement, volumeConfigs,
                                        new com.peldavik.maintenance.MaintenanceTaskExecutor(
                                                new com.peldavik.foundation.concurrent.ScheduledDispatcher(taskExecutor, -3)),
                                        hostConfig.getUUID().toString())),
                        new com.peldavik.common.lookup.MaintenanceFactory(channelFactory), volumeRegistry, executor);
        // The scraper reads the task records, lets the scheduler pick tasks, and runs the start,
        // update and stop handlers on the task scheduler threads.
        taskScraper = new com.peldavik.registry.database.maintenance.TaskScraper(
                taskRecords,
                new com.peldavik.registry.database.maintenance.TaskScheduler(configurationSource),
                new com.peldavik.registry.database.maintenance.StartTaskHandler(taskClients),
                new com.peldavik.registry.database.maintenance.UpdateTaskHandler(taskClients),
                new com.peldavik.registry.database.maintenance.StopTaskHandler(taskClients),
                new com.peldavik.registry.database.maintenance.Settings(), taskExecutor);
        // The key store: master key store slots, volume keys, user key store slots.
        com.peldavik.registry.keystore.KeyStoreManager keyStore = new com.peldavik.registry.keystore.KeyStoreManager(
                new com.peldavik.registry.database.accounting.SerialNumberLookup(
                        database.getTable(TableHandle.KEYSTORE_SLOTS), database.getTable(TableHandle.ENCRYPTED_MASTER_KEYS),
                        database.getTable(TableHandle.VOLUME_KEY_STORES), database.getTable(TableHandle.ENCRYPTED_VOLUME_KEYS)),
                new com.peldavik.registry.keystore.MasterKeyStore(), channelFactory, executor);
        // The key store is told about primary-role changes.
        replicaStatus.addListener(keyStore);
        serviceBus.registerInterface(new com.peldavik.registry.certificate.KeystoreServiceImpl(replicaStatus, keyStore,
                accessControl));
        // The NFS gateways' virtual IPs: leases handed out by the primary, again when the groups change.
        com.peldavik.registry.certificate.VirtualIpService virtualIps = new com.peldavik.registry.certificate.VirtualIpService(
                new com.peldavik.registry.database.virtualip.AccountingDatabase(database.getTable(TableHandle.VIRTUALIP),
                        database.getTable(TableHandle.VIRTUAL_IP_CONFIGURATION), replicaStatus),
                executor, Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true)
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).setNameFormat("R-vip-%d").build()));
        // Leases follow the primary role and are recomputed whenever the virtual IP configuration
        // table changes; the lease scheduler runs on daemon threads.
        replicaStatus.addListener(virtualIps);
        tableRouter.addListener(TableHandle.VIRTUAL_IP_CONFIGURATION, table -> virtualIps.onConfigurationChanged());
        serviceBus.registerInterface(virtualIps);
        // Usage over a quota limit refreshes the enforced quotas and notifies.
        usageCache.setResourceManagers(quotaService, quotaNotifier);
    }

    /**
     * The default policy rules, below every rule of the table (negative ordering numbers): volume
     * metadata is placed as the metadata placement preset says, its replication following the
     * metadata devices. Without it a volume that no rule covers has no metadata replication.
     */
    static List<POLICIESDATAMODEL.PolicyRule> defaultPolicyRules() {
        // Returns a one-element immutable list; the rule is enabled, global in scope, marked as
        // default and keeps a fixed UUID.
        return Collections.singletonList(POLICIESDATAMODEL.PolicyRule.newBuilder()
                .setUuid("default-metadata-placement").setName("Metadata placement")
                .setOrderingNumber(-1).setEnabled(true).setDefault(true)
                .setScope(POLICIESDATAMODEL.PolicyScope.newBuilder().setGlobal(true))
                .setPolicyPreset(POLICIESDATAMODEL.PolicyPreset.newBuilder().setId(PresetIds.METADATA_PLACEMENT))
                .build());
    }

    /**
     * The system state over the registry tables, which the registry's services read and change
     * (installed before they are registered, so a request that comes before this replica is primary
     * gets the provider's retryable error); the automatic policy presets follow the registered devices.
     */
    private Runnable prepareSystemState(DirectoryTables database, ReplicaStatus replicaStatus,
                                    ServiceRegistrationQuery serviceStore, DeviceRegistry deviceStore,
                                    SessionModel sessionModel, QuotaManager quotaManager, SystemStats systemStats,
                                    LicenseFeatureConstants licenseFeatures, EvalEngine evalEngine,
                                    StatusServer statusServer, ChannelFactory channelFactory,
                                    ReplicaSetSource versionedStore, VolumeDatabase volumeDatabase,
                                    LabelManager labels, VolumeConfigFactory volumeConfigs,
                                    VolumeDynamicInfoProvider volumeInfos) {
        // One sources object backs several of the factory's arguments, and the snapshot manager
        // later shares it too.
        SystemStateSources sources = new SystemStateSources(volumeConfigs, quotaManager, new EventDispatcher(
                new RegistryClientFactory(channelFactory).createVolumesClient(RetryOptions.RetryBehavior.ONCE_PER_TARGET),
                new ConnectionFactory(channelFactory), RetryOptions.RetryBehavior.ONCE_PER_TARGET));
        // The factory builds the system state from sessions, failure domains, device metrics,
        // placement, usage, volume infos and license features.
        SystemStateFactory factory = new SystemStateFactory(sessionModel, failureDomains,
                new DeviceDynamicInfoProvider(evalEngine), placementStreamer, systemStats, usageCache, sources,
                sources, volumeInfos, sources, evalEngine, sources,
                licenseFeatures);
        // The provider is given its own quota manager and task record store over the same tables
        // the constructor uses for its copies.
        SystemStateProvider.install(replicaStatus, serviceStore, deviceStore, volumeDatabase,
                new com.peldavik.registry.database.accounting.QuotaManager(database.getTable(TableHandle.QUOTA_POOLS),
                        database.getSecondaryTable(TableHandle.QUOTA_POOLS_BY_CONSUMER), quotaManager),
                new TaskRecordStore(database.getTable(TableHandle.MAINTENANCE_TASKS),
                        database.getSecondaryTable(TableHandle.MAINTENANCE_TASK_TARGET_INDEX),
                        database.getSecondaryTable(TableHandle.MAINTENANCE_TASK_RUNNING_AT_INDEX)),
                labels, auditLog, factory);
        // Runs once, from start(); everything built inside it, monitorExecutor included, exists
        // only after that call.
        return () -> {
            statusServer.registerModule(new QuotaStatusPage(replicaStatus, quotaManager));
            // The registry's periodic work on its own tables, done while its database is primary.
            monitorExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).setNameFormat("R-monitors-%d").build());
            // Snapshots, registry metrics and volume metrics all share the single monitor thread
            // and are driven by primary-role changes.
            replicaStatus.addListener(new VolumeSnapshotManager(channelFactory, monitorExecutor, volumeDatabase,
                    volumeConfigs, auditLog, sources));
            replicaStatus.addListener(new RegistryMetricsRefresher(database.getTable(TableHandle.DEVICES),
                    serviceStore, versionedStore, monitorExecutor));
            replicaStatus.addListener(new VolumeMetricsUpdater(volumeDatabase, volumeConfigs, usageCache,
                    monitorExecutor));
        };
    }

    /**
     * Runs the deferred system state setup, subscribes the task scraper, starts notifications and
     * schedules the failure-domain refresh, in that order.
     */
    public void start() {
        // Must come first: it creates monitorExecutor and the monitors that read the installed
        // system state.
        systemStateInstall.run();
        // The scraper reads the system state, so it listens for the primary role once that is installed.
        replicaStatus.addListener(taskScraper);
        // A notification client that fails to start is only logged, so start() continues without
        // outgoing notifications.
        try {
            notificationHttp.start();
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_WARN, this, "The HTTP client of the notifications did not start", e);
        }
        // Runs the failure-domain resolver on the shared pool after the initial delay and then
        // once per period; the future is kept so shutdown() can cancel it.
        failureDomainRefresh = executor.schedulePeriodic(failureDomains,
                FailureDomainResolver.initialDelay.getInMs(), FailureDomainResolver.period.getInMs());
    }

    /** Publishes the current placement information of the data devices to the subscribed services. */
    public void refreshDeviceMonitor() {
        // Called from outside this class; it only triggers the streamer's periodic publish.
        placementStreamer.publishPeriodicUpdate();
    }

    /** Writes the cached volume usage to the database while a registry device still holds it. */
    public void releaseVolumeUsage() {
        // Forwards to the usage cache, which writes its contents to the database.
        usageCache.persist();
    }

    /**
     * Stops the work that start() began; every step that depends on start() checks for null, so it
     * also works after construction alone.
     */
    public void shutdown() {
        if (failureDomainRefresh != null) {
            // A false argument lets a refresh already running finish instead of interrupting it.
            failureDomainRefresh.cancel(false);
        }
        // Writes the pending audit entries before the system state and the executors stop.
        auditLog.flush();
        SystemStateProvider.shutdown();
        try {
            // A failure to stop is only logged, so the executors below are still shut down.
            notificationHttp.shutdown();
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_WARN, this, "The HTTP client of the notifications did not stop", e);
        }
        if (monitorExecutor != null) {
            // shutdownNow interrupts running monitor work and drops tasks still queued.
            monitorExecutor.shutdownNow();
        }
        // The health manager and task threads are stopped the same way, interrupting running work
        // and dropping queued tasks.
        healthManagerExecutor.shutdownNow();
        taskExecutor.shutdownNow();
    }
}
