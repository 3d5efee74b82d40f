/*
 * Exercises registry RPC services end to end on a fresh setup for each test. setUp starts a
 * registry database in the test folder, builds its tables, and registers the quota, accounting,
 * time and network test services on a dispatcher. It installs a system state over the same tables
 * and connects an RpcClient to a loopback server on a free port through one DirectRpcChannel.
 * Tests put data in directly, through the accounting registry, the quota store inside a committed
 * transaction or the service registration table, then read it back through the generated service
 * clients over that channel. tearDown stops the client side first, then clears the system state
 * and global overrides.
 */
package com.peldavik.registry;

import com.peldavik.metadata.TestMetadataCluster;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.peldavik.common.nettest.NetworkTestService;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.db.replication.async.DbChangeStreamManager;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.monitoring.metrics.MetricsBuffer;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NETWORKTESTPING;
import com.peldavik.proto.NETWORKTESTPINGServiceClient;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.TIMESOURCE;
import com.peldavik.proto.TIMESOURCEServiceClient;
import com.peldavik.registry.audit.AuditLogStore;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.certificate.VolumeDynamicInfoProvider;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.definition.DirectoryTables;
import com.peldavik.registry.database.usage.AccountingRegistry;
import com.peldavik.registry.database.usage.QuotaRegistry;
import com.peldavik.registry.database.usage.SystemStats;
import com.peldavik.registry.networktest.NetworkTestManagementService;
import com.peldavik.registry.quota.QuotaNotifier;
import com.peldavik.registry.quota.QuotaService;
import com.peldavik.registry.service.TimeSourceService;
import com.peldavik.registry.usage.AccountingService;
import com.peldavik.rpc.DirectRpcChannel;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemStateCache;
import com.peldavik.systemstate.SystemStateFactory;
import com.peldavik.systemstate.SystemStateProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's quota, accounting, time and network test services on a registry database kept in a
 * folder, built and registered on a loopback RPC server as the registry server does, over the system
 * state the registry's start installs, and called through their clients.
 */
class RegistryRpcServicesTest {

    /**
     * An instance field, so each test gets a fresh folder and a fresh database.
     */
    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private DirectoryTables tables;
    private NamedThreadPool executor;
    private RpcServer dispatcher;
    /**
     * Fully qualified because the dispatcher's RpcServer type has the same simple name.
     */
    private com.peldavik.foundation.pbrpc.server.RpcServer server;
    private RpcClient client;
    private DirectRpcChannel channel;

    /**
     * Usage recorded here reaches the RPC services through the usage cache built over it.
     */
    private AccountingRegistry accounting;
    private UsageCache usage;
    private QuotaManager quotaManager;
    /**
     * The service registration table; the network test management service is built over it and the
     * network test test stores its two services here.
     */
    private ServiceRegistrationQuery services;
    private SystemStateCache state;
    /**
     * The quota pool store, fully qualified because the certificate package's QuotaManager takes
     * the simple name.
     */
    private com.peldavik.registry.database.accounting.QuotaManager quotaStore;
    private VolumeDatabase volumesTable;

    @BeforeEach
    void setUp() throws Exception {
        // CPU pinning is switched off for the test's duration; tearDown clears all overrides
        // again.
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("cpuPinning.enable", "false"));
        system = TestRegistryDatabase.start(dir);
        // Runnable::run runs each handed task at once on the calling thread, so replica status and
        // update callbacks happen inline.
        ReplicaStatus replicaStatus = new ReplicaStatus(Runnable::run);
        tables = new DirectoryTables(new Database(system.getStore(), "registry"),
                new UpdateListener(replicaStatus, Runnable::run));
        // One pool shared by the quota service, the network test management service and the audit
        // log, shut down in tearDown.
        executor = NamedThreadPool.createDefault("regsvc-test");
        // every peer of the loopback server counts as a service
        dispatcher = new RpcServer("RegSrv", identity -> identity.markAsAuthenticatedByIp(true), 2);

        // As the registry server builds and registers them.
        services = new ServiceRegistrationQuery(tables.getTable(TableHandle.SERVICE_REGISTRY));
        accounting = new AccountingRegistry();
        // Combines the volume usage table with the in-memory accounting registry, so usage
        // recorded in the tests is visible to both the quota and the accounting services.
        usage = new UsageCache(tables.getTable(TableHandle.VOLUME_USAGE), accounting);
        quotaManager = new QuotaManager(new QuotaRegistry(usage, new SystemStats()), new QuotaNotifier(null));
        // The quota manager and the quota service refer to each other, so the service is wired
        // back in as event processor after it is built.
        QuotaService quotaService = new QuotaService(quotaManager, executor);
        quotaManager.setEventProcessor(quotaService);
        // All interfaces are registered before the dispatcher starts below.
        dispatcher.registerInterface(quotaService);
        dispatcher.registerInterface(new AccountingService(usage));
        dispatcher.registerInterface(new TimeSourceService());
        dispatcher.registerInterface(new NetworkTestManagementService(services, executor));
        dispatcher.registerInterface(new NetworkTestService("registry-test"));

        // The system state the registry's start installs, over the same tables.
        volumesTable = new VolumeDatabase(tables.getTable(TableHandle.VOLUME_REGISTRY),
                tables.getSecondaryTable(TableHandle.VOLUME_NAME_INDEX));
        // The store the quota tests write their pools into; it is given the same quotaManager that
        // the quota service uses.
        quotaStore = new com.peldavik.registry.database.accounting.QuotaManager(
                tables.getTable(TableHandle.QUOTA_POOLS), tables.getSecondaryTable(TableHandle.QUOTA_POOLS_BY_CONSUMER),
                quotaManager);
        // The cast fixes which ConfigurationSource constructor receives the null.
        AuditLogService auditLog = new AuditLogService(new AuditLogStore(tables.getTable(TableHandle.AUDITING),
                tables.getSecondaryTable(TableHandle.AUDIT_EVENT_TIME_INDEX)), new ConfigurationSource((RegistryConfig) null),
                executor);
        LabelManager labels = new LabelManager(tables.getTable(TableHandle.LABELS));
        // Only the labels and the quota manager are given; every other part of the cached state is
        // null.
        state = new SystemStateCache(null, null, null, null, null, null, null, null, labels, null, null, null,
                quotaManager);
        // Replaces the process's system state, so getSystemStateView in the tests opens
        // transactions on these tables, and SystemStateProvider.shutdown in tearDown removes it
        // again. The service index ignores every service event.
        SystemStateProvider.installOverride(state, services, null, volumesTable, quotaStore, null, null, auditLog,
                new SystemStateFactory(null, null, null, null, null, null, null, null, null, null,
                        new EvalEngine(new MetricsBuffer()),
                        new com.peldavik.systemstate.ServiceIndex() {
                            @Override
                            public void onServiceAdded(NetworkServiceRegistration.ServiceType type, String uuid) { }

                            @Override
                            public void onServiceRemoved(NetworkServiceRegistration.ServiceType type, String uuid) { }

                            @Override
                            public void setServices(Map<String, NetworkServiceRegistration.ServiceType> services) { }
                        }, null));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The server binds this free port on the loopback address only, and the channel below
        // targets the same address.
        int port = TestMetadataCluster.freePort();
        // The dispatcher is running before the network server that hands it requests starts.
        dispatcher.start();
        server = new com.peldavik.foundation.pbrpc.server.RpcServer(port, new InetAddress[] {loopback}, dispatcher,
                null, new AdmissionControl(null), new RequestHistory(), "regsvc");
        server.start();
        server.pause();
        // The availability monitor accepts every address for monitoring, keeps no listeners and
        // reports an empty status map.
        client = new RpcClient(null, 10_000, 10_000, 60_000, 64, "regsvcClient", ThreadHook.DEFAULT,
                new AvailabilityMonitor() {
                    @Override
                    public boolean startMonitoring(InetSocketAddress address) {
                        return true;
                    }

                    @Override
                    public void stopMonitoring(InetSocketAddress address) { }

                    @Override
                    public void addListener(AvailabilityListener l) { }

                    @Override
                    public Map getServiceStatus() {
                        return Collections.emptyMap();
                    }
                });
        // waitForStartup blocks until the client is up, before any channel call is made.
        client.start();
        client.waitForStartup();
        // Every service client in the tests talks through this one channel to the loopback server.
        channel = new DirectRpcChannel(client, new InetSocketAddress(loopback, port));
    }

    @AfterEach
    void tearDown() throws Exception {
        // Client, server and dispatcher are stopped together, and only if setUp got as far as
        // building the client.
        if (client != null) {
            client.shutdown();
            server.shutdown();
            dispatcher.shutdown();
        }
        // Removes the installed system state before the executor and the database it uses are shut
        // down.
        SystemStateProvider.shutdown();
        executor.shutdown();
        system.shutdown();
        GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
    }

    @Test
    void quotaSetInTheSystemStateIsReadBackWithItsUsage() throws Exception {
        // Tenant t1 as a consuming entity; the returned quota must carry exactly this entity.
        QUOTADATAMODEL.ConsumingEntity tenant = QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT).setIdentifier("t1").build();
        // The pool is written inside a system state transaction that is committed before any RPC
        // reads it and closed by the try block.
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            quotaStore.updateQuota("q1", QUOTADATAMODEL.QuotaPool.newBuilder().setQuotaPoolId("q1")
                    .setAssignedEntity(tenant)
                    .addQuota(QUOTADATAMODEL.Resource.newBuilder()
                            .setUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT).setValue(1000))
                    .build(), tx);
            tx.commit();
        }

        // Asks only for t1 and expects one pool with a limit of 1000 files and a current usage of
        // 0, because no usage is recorded in this test.
        QUOTA.GetQuotaResourceUsageResponse quotas = new QUOTAServiceClient(channel).getQuotaResourceUsage(
                QUOTA.GetQuotaResourceUsageRequest.newBuilder().setOnlyTenantId("t1").build());
        assertEquals(1, quotas.getQuotaResourceUsageCount());
        QUOTADATAMODEL.QuotaResourceUsage quota = quotas.getQuotaResourceUsage(0);
        assertEquals(tenant, quota.getConsumingEntity());
        assertEquals(1000, quota.getLimit().getValue());
        assertEquals("q1", quota.getQuotaPoolId());
        assertEquals(0, quota.getCurrentUsage().getValue());
    }

    /**
     * A tenant with its own file count quota keeps that limit when a default tenant quota comes in,
     * and still gets the default's other limits.
     */
    @Test
    void defaultQuotaAddsItsOtherLimitsToATenantWithAnOwnLimit() throws Exception {
        // Seven files are recorded for t1's volume v1 before the quotas are set.
        accounting.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), MRCMANAGEMENT.VolumeUsage.newBuilder()
                .setVolumeUuid("v1")
                .setTotalUsage(MRCMANAGEMENT.VolumeUsage.Usage.newBuilder().setFileCount(7))
                .build(), 1000);
        QUOTADATAMODEL.ConsumingEntity tenant = QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT).setIdentifier("t1").build();
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            quotaStore.updateQuota("q1", QUOTADATAMODEL.QuotaPool.newBuilder().setQuotaPoolId("q1")
                    .setAssignedEntity(tenant)
                    .addQuota(QUOTADATAMODEL.Resource.newBuilder()
                            .setUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT).setValue(1000))
                    .build(), tx);
            // A tenant entity with no identifier is the default tenant quota here: 500 files and
            // 4096 bytes of logical disk space.
            quotaStore.updateQuota("d1", QUOTADATAMODEL.QuotaPool.newBuilder().setQuotaPoolId("d1")
                    .setAssignedEntity(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                            .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT))
                    .addQuota(QUOTADATAMODEL.Resource.newBuilder()
                            .setUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT).setValue(500))
                    .addQuota(QUOTADATAMODEL.Resource.newBuilder()
                            .setUnit(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE).setValue(4096))
                    .build(), tx);
            tx.commit();
        }

        // Keeps only the limits attached to t1 itself, keyed by unit. The test expects t1's own
        // 1000 files rather than the default's 500, plus 4096 bytes taken from the default. A
        // second entry with the same unit would overwrite the first.
        Map<QUOTADATAMODEL.Resource.Unit, Long> limits = new java.util.EnumMap<>(QUOTADATAMODEL.Resource.Unit.class);
        for (QUOTADATAMODEL.QuotaResourceUsage quota : new QUOTAServiceClient(channel).getQuotaResourceUsage(
                QUOTA.GetQuotaResourceUsageRequest.newBuilder().setOnlyTenantId("t1").build())
                .getQuotaResourceUsageList()) {
            if (quota.getConsumingEntity().equals(tenant)) {
                limits.put(quota.getLimit().getUnit(), quota.getLimit().getValue());
            }
        }
        assertEquals(1000L, limits.get(QUOTADATAMODEL.Resource.Unit.FILE_COUNT), limits.toString());
        assertEquals(4096L, limits.get(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE), limits.toString());
    }

    @Test
    void accountingOfAVolumeIsRead() {
        // File count 7 and 4096 logical bytes for v1 under tenant t1, read back below through a
        // VOLUME scope.
        accounting.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), MRCMANAGEMENT.VolumeUsage.newBuilder()
                .setVolumeUuid("v1")
                .setTotalUsage(MRCMANAGEMENT.VolumeUsage.Usage.newBuilder().setFileCount(7).setLogicalBytes(4096))
                .build(), 1000);

        ACCOUNTING.GetAccountingResponse response = new ACCOUNTINGServiceClient(channel).getAccounting(
                ACCOUNTING.GetAccountingRequest.newBuilder()
                        .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.VOLUME)
                                .setIdentifier("v1"))
                        .build());
        assertEquals(7, response.getEntityUsage(0).getUsage().getFileCount());
        assertEquals(4096, response.getEntityUsage(0).getUsage().getLogicalBytes());
    }

    /**
     * The Volumes page's request: a volume, its snapshots and the external storage it uses in one
     * call; a failure domain within the volume and an external storage location of the system too.
     */
    @Test
    void usageOfAVolumesSnapshotsFailureDomainAndExternalStorageIsReadInOneCall() {
        // One report for v1: 7 files in total, 2 in snapshots, 3 on external storage loc1, and 5
        // in a rack failure domain.
        MRCMANAGEMENT.VolumeUsage.Builder report = MRCMANAGEMENT.VolumeUsage.newBuilder().setVolumeUuid("v1")
                .setTotalUsage(MRCMANAGEMENT.VolumeUsage.Usage.newBuilder().setFileCount(7));
        report.addUnlinkedFileUsageBuilder().setEntity("snapshots").getUsageBuilder().setFileCount(2);
        report.addExternalStorageUsageBuilder().setEntity("loc1").getUsageBuilder().setFileCount(3);
        // The failure domain is identified by the RACK enum number as four big-endian bytes, the
        // form Ints.toByteArray produces.
        report.addFailureDomainUsageBuilder().setEntityBytes(ByteString.copyFrom(
                Ints.toByteArray(FailureDomainType.RACK.getNumber()))).getUsageBuilder().setFileCount(5);
        accounting.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), report.build(), 1000);

        // Five scopes. The test expects one entry per scope in request order: volume 7, snapshots
        // 2, loc1 within v1 3, rack within v1 5, and loc1 across the system 3.
        ACCOUNTING.GetAccountingResponse response = new ACCOUNTINGServiceClient(channel).getAccounting(
                ACCOUNTING.GetAccountingRequest.newBuilder()
                        .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.VOLUME)
                                .setIdentifier("v1").setVolumeUuid("v1"))
                        .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.VOLUME_SNAPSHOT)
                                .setIdentifier("v1").setVolumeUuid("v1"))
                        .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.EXTERNAL_STORAGE)
                                .setVolumeUuid("v1"))
                        .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.FAILURE_DOMAIN)
                                .setVolumeUuid("v1").setFailureDomainType(FailureDomainType.RACK))
                        .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.EXTERNAL_STORAGE)
                                .setIdentifier("loc1"))
                        .build());
        assertEquals(5, response.getEntityUsageCount(), response.toString());
        assertEquals(7, response.getEntityUsage(0).getUsage().getFileCount());
        assertEquals(2, response.getEntityUsage(1).getUsage().getFileCount());
        // the volume's location, named, within the volume
        assertEquals("loc1", response.getEntityUsage(2).getEntity().getIdentifier());
        assertEquals("v1", response.getEntityUsage(2).getEntity().getVolumeUuid());
        assertEquals(3, response.getEntityUsage(2).getUsage().getFileCount());
        assertEquals(5, response.getEntityUsage(3).getUsage().getFileCount());
        assertEquals(3, response.getEntityUsage(4).getUsage().getFileCount());
    }

    /** A mirror's files not yet fetched (stubs, per source connection) are its files in progress. */
    @Test
    void mirrorProgressShowsTheFilesInProgress() {
        // Only external storage usage is reported: 4 files on source, the count the progress below
        // must show as files in progress.
        MRCMANAGEMENT.VolumeUsage.Builder report = MRCMANAGEMENT.VolumeUsage.newBuilder().setVolumeUuid("v1");
        report.addExternalStorageUsageBuilder().setEntity("source").getUsageBuilder().setFileCount(4);
        accounting.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), report.build(), 1000);
        // Marks volume v1's change stream as connected in the metric that the buffer below
        // fetches.
        DbChangeStreamManager.connectedMetric.set("volume-uuid=v1", 1.0);
        MetricsBuffer metrics = new MetricsBuffer();
        // Feeds the buffer with the connected metric as service m1's stream, which the evaluation
        // engine reads.
        metrics.addStreams("service-uuid=m1", Collections.singletonList("service-uuid=m1"),
                com.peldavik.metrics.MetricRegistry.getInstance().fetchMetrics(
                        Collections.singleton("/async_replication/volume/connected"), false));
        EvalEngine engine = new EvalEngine(metrics);
        VolumeDynamicInfoProvider infos = new VolumeDynamicInfoProvider(usage, engine);
        // Evaluates at once, so the connected value is computed before the progress is read.
        engine.evaluateNow();

        DIRVOLUMES.AsyncReplicationProgress progress =
                infos.getVolumeDynamicInfo(ByteString.copyFromUtf8("v1")).getAsyncReplicationProgress();
        assertTrue(progress.getConnected());
        assertEquals(4, progress.getFilesInProgress());
    }

    /** Top consumers within one volume: its users by file count, the largest first. */
    @Test
    void topConsumersOfAVolumeAreRead() {
        // alice has 3 files and bob 9 in v1. With room for 5 entries both fit, and bob comes first
        // as the larger.
        MRCMANAGEMENT.VolumeUsage.Builder usage = MRCMANAGEMENT.VolumeUsage.newBuilder().setVolumeUuid("v1");
        usage.addUserUsageBuilder().setEntity("alice").getUsageBuilder().setFileCount(3);
        usage.addUserUsageBuilder().setEntity("bob").getUsageBuilder().setFileCount(9);
        accounting.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), usage.build(), 1000);

        ACCOUNTING.GetTopConsumerResponse response = new ACCOUNTINGServiceClient(channel).getTopConsumer(
                ACCOUNTING.GetTopConsumerRequest.newBuilder().setVolumeUuid("v1").setMaxEntries(5)
                        .addConsumerType(ACCOUNTING.ConsumerType.USERS)
                        .addResourceType(ACCOUNTING.ResourceType.FILE_COUNT).build());
        assertEquals("bob", response.getConsumer(0).getIdentifier().getIdentifier(), response.toString());
        assertEquals(9, response.getConsumer(0).getUsage());
    }

    /** Top consumers of the whole system: its failure domains, told apart by their type. */
    @Test
    void topFailureDomainsOfTheSystemAreRead() {
        // A rack failure domain with 5 files, keyed by the RACK number as four big-endian bytes.
        MRCMANAGEMENT.VolumeUsage.Builder report = MRCMANAGEMENT.VolumeUsage.newBuilder().setVolumeUuid("v1");
        report.addFailureDomainUsageBuilder().setEntityBytes(ByteString.copyFrom(
                Ints.toByteArray(FailureDomainType.RACK.getNumber()))).getUsageBuilder().setFileCount(5);
        accounting.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), report.build(), 1000);

        // No volume uuid is set, so the ranking covers the whole system. The answer must carry the
        // failure domain type that matches those bytes.
        ACCOUNTING.GetTopConsumerResponse response = new ACCOUNTINGServiceClient(channel).getTopConsumer(
                ACCOUNTING.GetTopConsumerRequest.newBuilder().setMaxEntries(5)
                        .addConsumerType(ACCOUNTING.ConsumerType.FAILURE_DOMAINS)
                        .addResourceType(ACCOUNTING.ResourceType.FILE_COUNT).build());
        assertEquals(ACCOUNTING.Entity.Type.FAILURE_DOMAIN, response.getConsumer(0).getIdentifier().getType(),
                response.toString());
        assertEquals(FailureDomainType.RACK, response.getConsumer(0).getIdentifier().getFailureDomainType());
        assertEquals(5, response.getConsumer(0).getUsage());
    }

    @Test
    void clusterTimeIsRead() {
        // The cluster time must fall between the local clock read before the call and the one read
        // after it.
        long before = System.currentTimeMillis();
        long time = new TIMESOURCEServiceClient(channel).getGlobalTime(TIMESOURCE.GetGlobalTimeRequest.getDefaultInstance())
                .getTimeInMilliseconds();
        assertTrue(time >= before && time <= System.currentTimeMillis(), "cluster time " + time);
    }

    /** Follows the connection test jobs the registry streams to one service. */
    private static class JobStream extends RefreshingService<NETWORKTESTMGMT.StreamConnectionTestJobsRequest,
            NETWORKTESTMGMT.StreamConnectionTestJobsResponse> {
        /**
         * Jobs from every response are queued here, and the test polls them with a timeout.
         */
        final BlockingQueue<NETWORKTESTMGMT.ConnectionTestJob> jobs = new LinkedBlockingQueue<>();
        final NETWORKTESTMGMTServiceClient client;

        JobStream(NETWORKTESTMGMTServiceClient client, ScheduledExecutorService executor) {
            super("jobs", "test", NETWORKTESTMGMT.StreamConnectionTestJobsResponse.getDefaultInstance(), executor);
            this.client = client;
        }

        /**
         * The base class supplies the request and the control; this only forwards them to the
         * registry's job stream call.
         */
        @Override
        protected void sendStreamRequest(NETWORKTESTMGMT.StreamConnectionTestJobsRequest request, RpcControl control) {
            client.streamConnectionTestJobs(request, control);
        }

        /**
         * Queues the jobs of every response, whether or not it is a full one.
         */
        @Override
        protected void handleResponse(NETWORKTESTMGMT.StreamConnectionTestJobsResponse response, boolean full) {
            jobs.addAll(response.getConnectionTestJobList());
        }

        @Override
        protected String getServiceDescription() {
            return "registry";
        }
    }

    @Test
    void aNetworkTestPingWithDataIsAnswered() throws Exception {
        // Fatal errors may be reported from other threads, hence a thread-safe list. The handler
        // is reset before installing and again in finally, so none leaks into other tests.
        List<Throwable> fatal = new java.util.concurrent.CopyOnWriteArrayList<>();
        FatalErrorHandler.reset();
        FatalErrorHandler.install(fatal::add);
        try {
            // as NetworkTestWorker sends it: test data, and the size of the data to answer with
            RpcControl ping = RpcControl.create(NETWORKTESTPING.SendTestDataResponse.getDefaultInstance());
            // Asks for 100 bytes back while sending a 1000-byte buffer of test data.
            new NETWORKTESTPINGServiceClient(channel).sendTestData(NETWORKTESTPING.SendTestDataRequest.newBuilder()
                    .setReceiveDataSize(100).build(), ping, List.of(ReusableBuffer.wrap(new byte[1000])), 100);
            // Waits up to 10 seconds for the answer; the test then requires that answering raised
            // no fatal error.
            ping.getResponse(10_000);
        } finally {
            FatalErrorHandler.reset();
        }
        assertEquals(List.of(), fatal);
    }

    @Test
    void networkTestIsStartedBetweenTheRegisteredServicesAndItsResultRead() throws Exception {
        NETWORKTESTMGMTServiceClient networkTest = new NETWORKTESTMGMTServiceClient(channel);
        // A single-threaded scheduler serves both job streams and is shut down in finally.
        ScheduledExecutorService streams = Executors.newSingleThreadScheduledExecutor();
        JobStream stream = new JobStream(networkTest, streams);
        // Two registered storage services, between which the network test can be run.
        for (String uuid : new String[] {"s1", "s2"}) {
            services.store(uuid, NetworkServiceRegistration.newBuilder().setUuid(uuid)
                    .setServiceType(NetworkServiceRegistration.ServiceType.STORAGE_SERVICE).build());
        }
        // Both services follow their job streams; the jobs of both arrive on this one.
        stream.startStreaming(NETWORKTESTMGMT.StreamConnectionTestJobsRequest.newBuilder().setServiceUuid("s1").build());
        // Puts s2's jobs into the first stream's queue, so one poll sees a job meant for either
        // service.
        JobStream stream2 = new JobStream(networkTest, streams) {
            @Override
            protected void handleResponse(NETWORKTESTMGMT.StreamConnectionTestJobsResponse response, boolean full) {
                stream.jobs.addAll(response.getConnectionTestJobList());
            }
        };
        stream2.startStreaming(NETWORKTESTMGMT.StreamConnectionTestJobsRequest.newBuilder().setServiceUuid("s2").build());
        try {
            // Waits for both streams before starting the test, then takes the first job handed to
            // either service within 10 seconds.
            stream.awaitReady();
            stream2.awaitReady();
            networkTest.startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest.getDefaultInstance());
            NETWORKTESTMGMT.ConnectionTestJob job = stream.jobs.poll(10, TimeUnit.SECONDS);
            // Either service may receive the first job, so either target is accepted.
            assertTrue(job.getRpcTarget().equals("service:s1") || job.getRpcTarget().equals("service:s2"));

            // Reports a successful result for that job: 1000 bytes sent in 10 milliseconds.
            networkTest.reportConnectionTestJobResult(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest.newBuilder()
                    .setResult(NETWORKTESTMGMT.ConnectionTestJobResult.newBuilder()
                            .setTestId(job.getTestId())
                            .setTestResult(NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_SUCCESS)
                            .setBytesSent(1000).setTestDurationMillis(10))
                    .build());
            NETWORKTESTMGMT.GetNetworkTestResultResponse result = networkTest.getNetworkTestResult(
                    NETWORKTESTMGMT.GetNetworkTestResultRequest.getDefaultInstance());
            // the first job reported; the five parallel jobs it started are under way
            assertEquals(NETWORKTESTMGMT.GetNetworkTestResultResponse.Status.IN_PROGRESS, result.getStatus());
            // The result so far holds the reported job's test id and a single text result.
            assertEquals(job.getTestId(), result.getResult(0).getTestId());
            assertEquals(1, result.getTextResultCount());
        } finally {
            // Shut down even when an assertion fails, so no stream keeps running into later tests.
            stream.shutdown();
            stream2.shutdown();
            streams.shutdown();
        }
    }
}
