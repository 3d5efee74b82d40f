/*
 * Runs the registry's client-facing RPC services end to end against a real registry database that
 * is created in a fresh temporary folder for each test. setUp builds the database, reports the
 * local replica as primary, constructs RegistryServer on an RPC dispatcher and opens a loopback
 * socket server over that dispatcher. Tests then reach it only through generated service clients
 * over one shared DirectRpcChannel. Tests that need volumes, the health manager or tasks first
 * call startWithMetadataDevice, which seeds a metadata service and device, grants the licence and
 * starts the registry. Streams, task rounds and health checks finish asynchronously, so those
 * tests poll with await, and GlobalConstants overrides are process-wide until tearDown clears
 * them.
 */
package com.peldavik.registry;

import com.peldavik.metadata.TestMetadataCluster;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Message;
import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.accounting.UsageCache;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import com.peldavik.alerting.AlertStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.alerts.model.FiringNotification;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.db.replication.ReplicaRole2;
import com.peldavik.db.replication.ReplicaStateChange;
import com.peldavik.registry.database.accounting.UserStore2;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.metadata.StreamPolicyRules;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.monitoring.metrics.MetricsBuffer;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.registry.service.ReplicaTable;
import com.peldavik.registry.service.TableSubscriber;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.registry.certificate.ReplicaSetService;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEServiceSkeleton;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.POLICIES;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.ListenerPriority;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.database.definition.DirectoryTables;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.DirectRpcChannel;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemStateProvider;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's configuration, user, tenant, policy, label and notification services, registered
 * on a loopback RPC server as RegistryServer registers them over a registry database in a folder,
 * and reached through their own clients.
 */
class RegistryServerServicesTest {

    /** Every service counts as available. */
    static class AlwaysAvailable implements AvailabilityMonitor {
        /**
         * Answers true for any address, so every target the RPC client asks about counts as
         * monitored.
         */
        @Override
        public boolean startMonitoring(InetSocketAddress address) {
            return true;
        }

        @Override
        public void stopMonitoring(InetSocketAddress address) {
        }

        /**
         * Listeners are not kept, because nothing in this monitor ever reports a change to them.
         */
        @Override
        public void addListener(AvailabilityListener l) {
        }

        /**
         * An empty status map, so no service is reported with any particular status.
         */
        @Override
        public Map getServiceStatus() {
            return Collections.emptyMap();
        }
    }

    /** The test's licence source: RegistryStartTest's cluster licence once a test grants it, else none. */
    static class GrantableLicense extends LicenseManager {
        /**
         * Written by startWithMetadataDevice on the test thread and read on RPC threads; volatile
         * makes the grant visible to the next licence request.
         */
        volatile boolean granted;

        @Override
        public LICENSE.LicenseDetails getLicenseDetails() throws ErrorResponseException {
            // Until a test grants the licence, this defers to LicenseManager, and the
            // configuration service's getLicenseDetails is then refused, as the first test checks.
            return granted ? new RegistryStartTest.TestLicense().getLicenseDetails() : super.getLicenseDetails();
        }
    }

    /**
     * Stand-in of the metadata services' maintenance interface (which the registry's task scraper
     * reaches at a volume's target): it takes every task and reports it finished.
     */
    static class FinishingTasks extends MAINTENANCEServiceSkeleton {
        @Override
        public void startTask(MAINTENANCE.StartTaskRequest request, RpcContext ctx) {
            // Every start the registry sends succeeds at once with an empty response, and nothing
            // actually runs.
            ctx.sendResponse(MAINTENANCE.StartTaskResponse.getDefaultInstance(), null);
        }

        @Override
        public void queryTask(MAINTENANCE.QueryTaskRequest request, RpcContext ctx) {
            // Echoes each requested task id back in the FINISHED state, so the registry's next
            // query round sees the task as complete. An empty id list gives an empty response.
            MAINTENANCE.QueryTaskResponse.Builder response = MAINTENANCE.QueryTaskResponse.newBuilder();
            for (String taskId : request.getTaskIdList()) {
                response.addTask(MAINTENANCEDATAMODEL.TaskState.newBuilder()
                        .setTask(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId(taskId))
                        .setTaskState(MAINTENANCEDATAMODEL.TaskState.State.FINISHED));
            }
            ctx.sendResponse(response.build(), null);
        }

        @Override
        public void stopTask(MAINTENANCE.StopTaskRequest request, RpcContext ctx) {
            // Stops are acknowledged with an empty response as well.
            ctx.sendResponse(MAINTENANCE.StopTaskResponse.getDefaultInstance(), null);
        }
    }

    /**
     * JUnit gives each test its own new folder, so each test's registry database starts empty and
     * counts such as one tenant or one policy rule hold.
     */
    @TempDir
    File dir;

    /**
     * The database system behind the registry store; it is started first in setUp and shut down
     * last in tearDown.
     */
    private DatabaseSystemApi system;
    /**
     * Two-thread pool the registry runs its work on; tearDown drains it before the registry shuts
     * down.
     */
    private NamedThreadPool executor;
    /**
     * Runs the client-side subscriptions and streams that tests open, such as the configuration,
     * table and policy-rule streams.
     */
    private ScheduledExecutorService clientExecutor;
    /**
     * Dispatches requests to the registered service interfaces. The registry's services are on it
     * from construction on, since most tests never call registry.start() and still reach them.
     */
    private RpcServer dispatcher;
    /**
     * The socket server on the loopback port; it hands each incoming request to the dispatcher.
     */
    private com.peldavik.foundation.pbrpc.server.RpcServer server;
    /**
     * The one RPC client that every service client in a test sends through.
     */
    private RpcClient client;
    /**
     * Fixed channel to the loopback port. The tests' clients use it, and so do the registry's own
     * clients through the channel factory below.
     */
    private RpcChannel channel;
    /**
     * Typed tables over the registry database. startWithMetadataDevice writes seed rows into them
     * directly, without going through any RPC service.
     */
    private DirectoryTables database;
    private RegistryServer registry;
    /**
     * Tracks the replication role; setUp reports the local device as primary through it before the
     * registry is built.
     */
    private ReplicaStatus replicaStatus;
    /**
     * Passed to the registry as its licence source, so a test grants the licence just by setting
     * its flag.
     */
    private final GrantableLicense license = new GrantableLicense();
    /**
     * The registry's notification sender. A test calls send on it directly to inject a firing
     * alert.
     */
    private final NotificationSender notificationSender = new NotificationSender();

    /**
     * Builds the parts in dependency order: database and replica state first, then the RPC client
     * and channel, then the registry over the dispatcher, and last the listening server. The
     * registry is constructed here but not started.
     */
    @BeforeEach
    void setUp() throws Exception {
        // the health manager checks the system every second (as it does every 31 s)
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "healthManager.checkInterval", "1"));
        // Starts a fresh database system in this test's temporary folder.
        system = TestRegistryDatabase.start(dir);
        // Runnable::run runs replica-state callbacks on the calling thread, so each step below has
        // taken effect before the next one runs.
        replicaStatus = new ReplicaStatus(Runnable::run);
        // Table updates are routed by the replica status, on the calling thread as well.
        UpdateListener tableRouter = new UpdateListener(replicaStatus, Runnable::run);
        Database registryDatabase = new Database(system.getStore(), "registry");
        database = new DirectoryTables(registryDatabase, tableRouter);
        // the local replica is primary, as the database's replication reports it
        replicaStatus.setDatabase(registryDatabase);
        // The same database name, registry, as the Database above, so the replica status and the
        // tables refer to one database.
        replicaStatus.onDatabaseInstantiated(system.getStore().getDatabase("registry"), system.getStore());
        // Device 1 is the local replica; the state change below names it as primary and as the
        // holder of a valid lease.
        replicaStatus.registerLocalReplica(1, system);
        replicaStatus.onStateChange(new ReplicaStateChange() {
            public long getDeviceId() { return 1; }
            public String getDatabaseName() { return "registry"; }
            public ReplicaRole2 getRole() { return ReplicaRole2.PRIMARY; }
            public boolean isLeaseValid() { return true; }
            public Long getLeaseDeviceId() { return 1L; }
            public LogSequenceNumber getEpochCounter() { return new LogSequenceNumber(1, 0); }
        });
        // Two threads for the registry; the constructor below receives this pool.
        executor = NamedThreadPool.create("registry", 2);
        clientExecutor = Executors.newSingleThreadScheduledExecutor();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // One free port is chosen here because the socket server and the channel must both use it.
        int port = TestMetadataCluster.freePort();
        client = new RpcClient(null, 10_000, 10_000, 60_000, 64, "client", ThreadHook.DEFAULT,
                new AlwaysAvailable());
        // The client is started and awaited before any channel is built on it, so the first call
        // cannot race the client's startup.
        client.start();
        client.waitForStartup();
        channel = new DirectRpcChannel(client, new InetSocketAddress(loopback, port));
        // The registry's own clients (the health manager's volume client) reach this server.
        ChannelFactory channels = new ChannelFactory(null, null, null, null, null) {
            // Ignores the target names and the retry behaviour. Every registry-internal client
            // therefore reaches this same loopback server, including maintenance calls meant for a
            // volume's metadata service.
            @Override
            public RpcChannel createChannel(List targetNames, RetryOptions.RetryBehavior retryBehavior) {
                return channel;
            }
        };
        // every peer of the loopback server counts as a service
        dispatcher = new RpcServer("registry", identity -> identity.markAsAuthenticatedByIp(true), 2);
        // Config built from a fresh ConfigSource; only the server's uuid is set explicitly.
        RegistryConfig config = new RegistryConfig(new ConfigSource());
        config.setUuid(new ServerContext("registry-1"));
        // the database the test made has the current schema: nothing to migrate at the
        // migrator's turn, before the system state is installed
        replicaStatus.addPrioritizedListener(ListenerPriority.DATABASE_SCHEMA_CONVERTER, new DatabaseListener() { });
        // One AccessControl is shared by the registry and its replica set service, so both check
        // against the same object.
        AccessControl accessControl = new AccessControl();
        // The registry receives the tables, channel factory, dispatcher, notification sender,
        // replica status, table router and licence built above, so tests inspect and drive the
        // same objects it uses. The String array is empty, so there are no command-line arguments.
        registry = new RegistryServer(new String[0], executor, database, new ReplicaSetSource(registryDatabase),
                new ReplicaSetService(registryDatabase, accessControl, database.getTable(TableHandle.DEVICES)),
                config, channels, dispatcher,
                new StatusServer("registry", 0, loopback, true, "test"),
                accessControl, null, null, notificationSender, new QnsRegistration(null), replicaStatus,
                new RuleRepository(),
                new AlertStore(), null,
                null, null, new EvalEngine(new MetricsBuffer()), tableRouter, new AlwaysAvailable(), null,
                license);
        // Registered on the same dispatcher as the registry's services, so maintenance calls sent
        // through the channel factory land on FinishingTasks.
        dispatcher.registerInterface(new FinishingTasks());
        // Started before the socket server that feeds it.
        dispatcher.start();
        // Listens only on the loopback address, at the port the channel already targets.
        server = new com.peldavik.foundation.pbrpc.server.RpcServer(port, new InetAddress[] {loopback},
                dispatcher, null, new AdmissionControl(null), new RequestHistory(), "registry");
        server.start();
        server.pause();
    }

    /**
     * The database system shuts down after the registry, which uses it until then. The constant
     * overrides are cleared last, so the next test starts from the defaults even if this test set
     * its own.
     */
    @AfterEach
    void tearDown() throws Exception {
        // RPCs end and their listeners (a maintenance task's stop answer) run on the executor before
        // the registry drops its system state, which the next test's registry installs again
        client.shutdown();
        server.shutdown();
        dispatcher.shutdown();
        executor.shutdown();
        // The wait is bounded: a task still running after 10 s does not hang the test, and the
        // registry is shut down anyway.
        executor.awaitTermination(10, TimeUnit.SECONDS);
        registry.shutdown();
        // shutdownNow cancels whatever is still queued for client streams instead of waiting for
        // it; the tests have already stopped their subscribers.
        clientExecutor.shutdownNow();
        system.shutdown();
        GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
    }

    /**
     * Polls the condition up to 100 times, 50 ms apart, so about 5 s in all. It then asserts the
     * condition once more, so a timeout fails the test instead of passing silently. A condition
     * that is already true returns without sleeping.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets the system configuration, reads it back, and waits for the same message on a
     * subscription. The licence is never granted in this test, so the final call is refused.
     */
    @Test
    void systemConfigurationIsSetReadBackAndStreamedWhileTheLicenseIsRefused() throws Exception {
        CONFIGURATIONServiceClient configuration = new CONFIGURATIONServiceClient(channel);
        List<SystemConfiguration> streamed = new CopyOnWriteArrayList<>();
        // The subscription reads through the same configuration client. awaitReady blocks until
        // the subscription is ready, so the set below reaches it as an update.
        SubscriptionManagerImpl subscription = new SubscriptionManagerImpl("test", clientExecutor, configuration);
        subscription.addSubscriber(streamed::add);
        subscription.start();
        subscription.awaitReady();

        // Only the cluster name is set. The equality check compares whole messages, so the server
        // must store and return the message unchanged.
        SystemConfiguration set = SystemConfiguration.newBuilder().setClusterConfiguration(
                SystemConfiguration.ClusterConfiguration.newBuilder().setClusterName("test cluster")).build();
        configuration.setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION)
                .setSystemConfiguration(set).build());
        assertEquals(set, configuration.getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                .getSystemConfiguration());
        // Delivery is asynchronous, so this polls until the subscriber has received an equal
        // message.
        await(() -> streamed.contains(set));
        subscription.shutdown();

        // license.granted is still false here, so GrantableLicense defers to LicenseManager.
        PBRPCException refused = assertThrows(PBRPCException.class, () -> configuration.getLicenseDetails(
                CONFIGURATION.GetLicenseDetailsRequest.getDefaultInstance()));
        assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());
    }

    /**
     * The group is written before the subscriber exists, so it can only arrive through the
     * subscription's initial delivery of the table's existing rows.
     */
    @Test
    void virtualIpGroupSetIsDeliveredToTheTableSubscription() throws Exception {
        CONFIGURATIONServiceClient configuration = new CONFIGURATIONServiceClient(channel);
        GLOBALCONFIGURATION.VirtualIpGroup group = GLOBALCONFIGURATION.VirtualIpGroup.newBuilder()
                .addVirtualIp(GLOBALCONFIGURATION.VirtualIp.newBuilder().setIp("10.1.2.3")).build();
        configuration.setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.VIRTUAL_IP).setKey("nfs")
                .setVirtualIps(group).build());

        List<Object> delivered = new CopyOnWriteArrayList<>();
        TableSubscriber subscriber = new TableSubscriber("test", clientExecutor, configuration);
        // The default instance tells the subscriber which message type to parse rows as. Each
        // delivery adds all rows of the table, so repeated rows may pile up, which contains
        // tolerates.
        subscriber.subscribe(DIRDATAMODEL.TableHandle.VIRTUAL_IP_CONFIGURATION,
                GLOBALCONFIGURATION.VirtualIpGroup.getDefaultInstance(),
                table -> delivered.addAll(uncheckedMessages(table)));
        subscriber.start();
        // stored under its key, which it holds as its id
        await(() -> delivered.contains(group.toBuilder().setId("nfs").build()));
        subscriber.shutdown();
    }

    /**
     * getAllMessages declares a checked exception that the subscriber lambda cannot throw. Any
     * failure is rethrown as IllegalStateException inside the callback.
     */
    private static Collection<Message> uncheckedMessages(ReplicaTable table) {
        try {
            return table.getAllMessages().values();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a user in the internal database, then logs in with its name and password.
     */
    @Test
    void createdUserLogsIn() throws Exception {
        USERMGMTServiceClient users = new USERMGMTServiceClient(channel);
        users.createUser(USERMGMT.CreateUserRequest.newBuilder().setUserName("alice").setPassword("secret")
                .setRole(USERDATAMODEL.UserRole.FILESYSTEM_ADMIN).build());
        // The default response instance tells the control which type to parse. getResponse then
        // returns the parsed answer or throws the RPC's error, as unknownUserIsRefused shows.
        RpcControl login = RpcControl.create(USERMGMT.AuthenticateResponse.getDefaultInstance());
        users.authenticate(USERMGMT.AuthenticateRequest.newBuilder().setAuthId("alice").setAuthSecret("secret")
                .build(), login);
        USERMGMT.AuthenticateResponse response = (USERMGMT.AuthenticateResponse) login.getResponse();
        assertEquals("alice", response.getResolvedUserId());
        assertEquals(USERDATAMODEL.UserRole.FILESYSTEM_ADMIN, response.getUserRole());
        // DB marks the internal user database as the one that authenticated this login.
        assertEquals(USERMGMT.UserDatabase.DB, response.getCurrentUserDatabase());
        // the login is recorded on the user, as the Users page shows it
        USERDATAMODEL.UserConfiguration stored = users.getUsers(USERMGMT.GetUsersRequest.newBuilder()
                .addUserId("alice").build()).getUserConfiguration(0);
        // The internal database's directory id is recorded on the user. The timestamp only has to
        // be positive, since the test cannot know the exact login time.
        assertEquals("INTERNAL_DATABASE", stored.getLastLoginDirectoryId());
        assertTrue(stored.getLastLoginTimestampMs() > 0);
    }

    /** The web console's user delete: a USER configuration deleted by its id. */
    @Test
    void userDeletedAsAConfigurationIsGone() {
        // The user is deleted through the generic configuration deletion, and getUsers then
        // returns no entry for it rather than an error.
        USERMGMTServiceClient users = new USERMGMTServiceClient(channel);
        users.createUser(USERMGMT.CreateUserRequest.newBuilder().setUserName("bob").setPassword("secret").build());
        new CONFIGURATIONServiceClient(channel).deleteGlobalConfiguration(
                CONFIGURATION.DeleteGlobalConfigurationRequest.newBuilder()
                        .setConfigurationType(CONFIGURATION.GlobalConfigurationType.USER).setId("bob").build());
        assertEquals(0, users.getUsers(USERMGMT.GetUsersRequest.newBuilder().addUserId("bob").build())
                .getUserConfigurationCount());
    }

    /**
     * An unknown name is refused with ACCESS_DENIED, the same error a wrong password gets in the
     * Keystone test.
     */
    @Test
    void unknownUserIsRefused() {
        RpcControl login = RpcControl.create(USERMGMT.AuthenticateResponse.getDefaultInstance());
        new USERMGMTServiceClient(channel).authenticate(USERMGMT.AuthenticateRequest.newBuilder()
                .setAuthId("mallory").setAuthSecret("guess").build(), login);
        PBRPCException refused = assertThrows(PBRPCException.class, login::getResponse);
        assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());
    }

    /**
     * Identifies the user with setUser, not setAuthId as createdUserLogsIn does, so the name can
     * carry a source prefix such as KEYSTONE/u1. A refusal surfaces as a PBRPCException from
     * getResponse.
     */
    private static USERMGMT.AuthenticateResponse login(USERMGMTServiceClient users, String user, String secret)
            throws PBRPCException {
        RpcControl login = RpcControl.create(USERMGMT.AuthenticateResponse.getDefaultInstance());
        users.authenticate(USERMGMT.AuthenticateRequest.newBuilder().setUser(user).setAuthSecret(secret).build(), login);
        return (USERMGMT.AuthenticateResponse) login.getResponse();
    }

    /**
     * A Keystone login: the system configuration names the Keystone service, here a stand-in on this
     * machine answering the identity API calls (admin and user tokens, users, domains, roles, groups).
     */
    @Test
    void keystoneUserLogsInWithItsRoleTenantAndGroupsAndIsStored() throws Exception {
        // Port 0 lets the system pick a free port; the configuration below reads it back through
        // getAddress.
        HttpServer keystone = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Canned identity API answers by path: user u1 in domain d1 and group staff, a domain role
        // member and a project role filesystem_admin on admin project p1. Any other path gets an
        // empty JSON object.
        Map<String, String> answers = Map.of(
                "/v3/users", "{\"users\":[{\"id\":\"u1\",\"name\":\"alice\",\"domain_id\":\"d1\",\"email\":\"alice@example.test\"}]}",
                "/v3/projects", "{\"projects\":[{\"id\":\"p1\",\"name\":\"admin\"}]}",
                "/v3/domains", "{\"domains\":[{\"id\":\"d1\",\"name\":\"dom\"}]}",
                "/v3/users/u1/groups", "{\"groups\":[{\"id\":\"g1\",\"name\":\"staff\"}]}",
                "/v3/domains/d1/users/u1/roles", "{\"roles\":[{\"id\":\"r1\",\"name\":\"member\"}]}",
                "/v3/projects/p1/users/u1/roles", "{\"roles\":[{\"id\":\"r2\",\"name\":\"filesystem_admin\"}]}");
        keystone.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            // A token request gets 201 only when its body holds the admin password or the user's
            // password, and 401 otherwise. The subject-token header is set in both cases.
            if (path.equals("/v3/auth/tokens")) {
                status = body.contains("\"adminpw\"") || body.contains("\"secret\"") ? 201 : 401;
                exchange.getResponseHeaders().set("X-Subject-Token", "token");
            }
            // The content length is the byte count of the UTF-8 answer, and each exchange is
            // closed after its reply.
            byte[] answer = answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        keystone.start();
        try {
            // Points the registry at the local identity server, with admin credentials and admin
            // project p1.
            new CONFIGURATIONServiceClient(channel).setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest
                    .newBuilder().setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION)
                    .setSystemConfiguration(SystemConfiguration.newBuilder().setKeystone(
                            SystemConfiguration.KeystoneConfig.newBuilder().setHostname("127.0.0.1")
                                    .setPort(keystone.getAddress().getPort()).setAdminUserId("admin")
                                    .setAdminPassword("adminpw").setAdminProject("p1"))).build());
            USERMGMTServiceClient users = new USERMGMTServiceClient(channel);
            // The first login names its source in the user string; no user u1 is stored yet.
            USERMGMT.AuthenticateResponse response = login(users, "KEYSTONE/u1", "secret");
            // The role matches the project role's name, filesystem_admin, and the tenant list
            // holds the domain id d1.
            assertEquals(USERDATAMODEL.UserRole.FILESYSTEM_ADMIN, response.getUserRole());
            assertEquals(List.of("d1"), response.getMemberOfTenantIdList());
            assertEquals(USERMGMT.UserDatabase.KEYSTONE, response.getCurrentUserDatabase());
            USERDATAMODEL.UserConfiguration stored = users.getUsers(USERMGMT.GetUsersRequest.newBuilder()
                    .addUserId("u1").build()).getUserConfiguration(0);
            // The login stored the user with the group names and email taken from the identity
            // server's group and user answers.
            assertEquals(List.of("staff"), stored.getGroupList());
            assertEquals("alice@example.test", stored.getEmail());
            // the stored user's source leads its next login, unqualified, to Keystone
            assertEquals(USERMGMT.UserDatabase.KEYSTONE, login(users, "u1", "secret").getCurrentUserDatabase());
            // A wrong password makes the token request answer 401, and the login ends in
            // ACCESS_DENIED.
            PBRPCException refused = assertThrows(PBRPCException.class, () -> login(users, "u1", "guess"));
            assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());
        } finally {
            // stop(0) closes at once. It sits in finally so a failed assertion does not leave the
            // server bound.
            keystone.stop(0);
        }
    }

    /**
     * A WARN rule whose only target is the audit log. A WARN notification sent straight to the
     * sender must then appear as exactly one audit event under the alert's id.
     */
    @Test
    void alertOfARuleWithAnAuditLogTargetIsWrittenIntoTheAuditLog() throws Exception {
        new NOTIFICATIONSServiceClient(channel).createNotificationRule(NOTIFICATIONS.CreateNotificationRuleRequest
                .newBuilder().setRuleToCreate(NOTIFICATIONSDATAMODEL.NotificationRule.newBuilder()
                        .setSeverity(NOTIFICATIONSDATAMODEL.Severity.WARN)
                        .addNotificationTarget(NOTIFICATIONSDATAMODEL.NotificationTarget.newBuilder()
                                .setTargetType(NOTIFICATIONSDATAMODEL.NotificationTarget.TargetType.AUDIT_LOG)))
                .build());
        // The notification is labelled device-id 7, and the assertions expect subject type DEVICE;
        // alert-1 is the id the audit query below filters on.
        notificationSender.send(new FiringNotification(ImmutableList.of(ImmutableMap.of("device-id", "7")),
                ImmutableList.of(), "Device almost full", "90% used", "add devices",
                NOTIFICATIONSDATAMODEL.Severity.WARN, "rule-1", "alert-1", List.of(), 1000L));
        // A super user is created so that the audit log query can run under its delegated
        // credentials.
        new USERMGMTServiceClient(channel).createUser(USERMGMT.CreateUserRequest.newBuilder().setUserName("admin")
                .setPassword("secret").setRole(USERDATAMODEL.UserRole.SUPER_USER).build());
        List<DIRDATAMODEL.AuditEvent> events;
        // The delegated credentials apply to the call made inside the try block and end when it
        // closes.
        try (RpcControl.Scope admin = RpcControl.withDelegation(RPC.UserCredentials.newBuilder().setUsername("admin")
                .build())) {
            events = new DIRREGISTRYServiceClient(channel).getAuditLog(DIRREGISTRY.GetAuditLogRequest.newBuilder()
                    .setOnlySubjectId("alert-1").build()).getAuditEventList();
        }
        assertEquals(1, events.size());
        assertEquals("Device almost full", events.get(0).getAction());
        assertEquals("90% used", events.get(0).getComment());
        assertEquals(DIRDATAMODEL.AuditEvent.SubjectType.DEVICE, events.get(0).getSubjectType());
        // The event is attributed to the alert manager, not to the admin who read the log.
        assertEquals("Alert Manager", events.get(0).getUsername());
    }

    /**
     * Creating a tenant returns its generated id. The listing then returns that one tenant with
     * its name and network restriction stored.
     */
    @Test
    void createdTenantIsListed() {
        TENANTServiceClient tenants = new TENANTServiceClient(channel);
        String tenantId = tenants.setTenant(TENANT.SetTenantRequest.newBuilder()
                .setTenant(TENANT.Tenant.newBuilder().setTenantName("research").addRestrictToNetwork("10.0.0.0/8"))
                .build()).getTenantId();
        List<TENANT.Tenant> listed = tenants.getTenants(TENANT.GetTenantsRequest.getDefaultInstance()).getTenantList();
        // Exactly one tenant, since each test has its own empty database.
        assertEquals(1, listed.size());
        assertEquals(tenantId, listed.get(0).getTenantId());
        assertEquals("research", listed.get(0).getTenantName());
        assertEquals(List.of("10.0.0.0/8"), listed.get(0).getRestrictToNetworkList());
    }

    /**
     * Opens a policy-rule stream before creating a rule, then waits until the stream holds two
     * rules: the registry's default rule and the new one.
     */
    @Test
    void createdPolicyRuleIsStreamed() throws Exception {
        POLICIESServiceClient policies = new POLICIESServiceClient(channel);
        // Started before the create, so the new rule reaches the stream as a change.
        StreamPolicyRules stream = new StreamPolicyRules("test", clientExecutor, policies);
        stream.start();
        policies.createPolicyRule(POLICIES.CreatePolicyRuleRequest.newBuilder().setPolicyRule(
                POLICIESDATAMODEL.PolicyRule.newBuilder().setName("everything").setOrderingNumber(1).setEnabled(true)
                        .setScope(POLICIESDATAMODEL.PolicyScope.newBuilder().setGlobal(true))).build());
        // streamed with the registry's default rule
        await(() -> stream.getRules().size() == 2 && stream.getRules().stream().anyMatch(
                rule -> "everything".equals(((POLICIESDATAMODEL.PolicyRule) rule).getName())));
        stream.stop();
    }

    /**
     * A rule without a scope is rejected with INVALID_ARGUMENTS. The stored list still holds only
     * the default rule, so the refused create wrote nothing.
     */
    @Test
    void policyRuleWithoutScopeIsRefusedAndNotStored() {
        POLICIESServiceClient policies = new POLICIESServiceClient(channel);
        PBRPCException refused = assertThrows(PBRPCException.class, () -> policies.createPolicyRule(
                POLICIES.CreatePolicyRuleRequest.newBuilder().setPolicyRule(POLICIESDATAMODEL.PolicyRule.newBuilder()
                        .setName("nowhere").setOrderingNumber(1)).build()));
        assertEquals(RPC.ErrorType.INVALID_ARGUMENTS, refused.getErrorType());
        List<POLICIESDATAMODEL.PolicyRule> rules = policies.getPolicyRules(
                POLICIES.GetPolicyRulesRequest.getDefaultInstance()).getPolicyRuleList();
        // One rule, the registry's default; in createdPolicyRuleIsStreamed the created rule makes
        // it two.
        assertEquals(1, rules.size());
        assertTrue(rules.get(0).getDefault());
    }

    /**
     * A user-defined label on volume v1 comes back unchanged when filtered by namespace and entity
     * id.
     */
    @Test
    void labelIsSetAndReadBack() {
        LABELServiceClient labels = new LABELServiceClient(channel);
        LABEL.Label label = LABEL.Label.newBuilder().setNamespace(LABEL.Label.Namespace.USER_DEFINED)
                .setEntityType(LABEL.Label.EntityType.VOLUME).setEntityId("v1").setName("owner").setValue("lab")
                .build();
        labels.setLabels(LABEL.SetLabelsRequest.newBuilder().addLabel(label).build());
        assertEquals(List.of(label), labels.getLabels(LABEL.GetLabelsRequest.newBuilder()
                .setNamespace(LABEL.Label.Namespace.USER_DEFINED).setFilterEntityId("v1").build()).getLabelList());
    }

    /**
     * No device is seeded in this test, so the count is zero.
     */
    @Test
    void storageDevicesAskedBeforeTheServerStartedAreAnswered() {
        // the services ask as soon as the registry's port listens, before its start went on
        assertEquals(0, new DIRREGISTRYServiceClient(channel).getStorageDevices(
                DIRREGISTRY.GetStorageDevicesRequest.getDefaultInstance()).getDeviceCount());
    }

    /**
     * Starts the registry server behind the test's licence, with one metadata service holding one
     * metadata device (device 7, file system fs-7) as the registry keeps them, and a tenant that user
     * alice administers.
     *
     * @return the tenant's id
     */
    private String startWithMetadataDevice() throws Exception {
        // The service registration and the device that names it, md-1, are written in one batch
        // and committed together before the registry starts.
        try (DatabaseTransaction tx = database.getTable(TableHandle.SERVICE_REGISTRY).newBatch()) {
            database.getTable(TableHandle.SERVICE_REGISTRY).putIn("md-1", DIRDATAMODEL.NetworkServiceRegistration
                    .newBuilder().setUuid("md-1").addNetworkAddresses(DIRDATAMODEL.NetworkEndpoint.newBuilder()
                            .setIpAddress("127.0.0.1").setPort(32636)).build(), tx);
            // 100L << 30 is 100 × 1073741824 = 107374182400 bytes. The device content names
            // service md-1, which ties device 7 to the registration above.
            database.getTable(TableHandle.DEVICES).putIn("7", DIRDATAMODEL.StorageDevice.newBuilder()
                    .setDeviceId(7).setFsUuid("fs-7").setDeviceCapacity(100L << 30).addContent(DIRDATAMODEL.DeviceContent.newBuilder()
                            .setContentType(DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE)
                            .setServiceUuid("md-1")).build(), tx);
            tx.commit();
        }
        // Granted before start, so the starting registry finds a licensed cluster.
        license.granted = true;
        registry.start();
        // Made through the running service, so the tenant gets a generated id.
        String tenantId = new TENANTServiceClient(channel).setTenant(TENANT.SetTenantRequest.newBuilder()
                .setTenant(TENANT.Tenant.newBuilder().setTenantName("research")).build()).getTenantId();
        // The user row holds only an id and an admin-of-tenant entry, with no password. Tests act
        // as this user by delegation, never by logging in.
        UserStore2 userTable = new UserStore2(database.getTable(TableHandle.USERS));
        try (DatabaseTransaction tx = userTable.beginTransaction()) {
            userTable.putUser("alice", USERDATAMODEL.UserConfiguration.newBuilder().setId("alice")
                    .addAdminOfTenantId(tenantId).build(), tx);
            tx.commit();
        }
        return tenantId;
    }

    /**
     * Delegated credentials for the tenant's admin, with the tenant as the domain; callers close
     * the scope.
     */
    private static RpcControl.Scope asAlice(String tenantId) {
        return RpcControl.withDelegation(RPC.UserCredentials.newBuilder()
                .setUsername("alice").setTenantDomain(tenantId).build());
    }

    /** @return the new volume's uuid */
    private String createVolume(String tenantId, String name) throws Exception {
        // The control is created while the scope is open and used after it closes, so the call
        // relies on what the control took from that scope.
        RpcControl control;
        try (RpcControl.Scope user = asAlice(tenantId)) {
            control = RpcControl.create(DIRVOLUMES.CreateVolumeResponse.getDefaultInstance());
        }
        new DIRVOLUMESServiceClient(channel).createVolume(DIRVOLUMES.CreateVolumeRequest.newBuilder()
                .setName(name).setTenantId(tenantId).build(), control);
        // Waits up to 10 s for the answer; the uuid is generated by the registry.
        return ((DIRVOLUMES.CreateVolumeResponse) control.getResponse(10_000)).getUuid();
    }

    /**
     * The new volume is in the process-wide system state as soon as createVolume returns.
     */
    @Test
    void volumeIsCreatedThroughDirVolumesOnTheMetadataDevice() throws Exception {
        String uuid = createVolume(startWithMetadataDevice(), "data");
        AbstractVolume volume = SystemStateProvider.getCurrentSystemState().getVolume(uuid);
        assertEquals("data", volume.getName());
        // placed as the registry's default policy rule says: one replica while there are fewer
        // than three metadata services
        assertEquals(List.of(7L), new ArrayList<>(volume.getReplicaDeviceIds()));
    }

    /** A metadata service's replica set update for a volume that is gone meanwhile is answered. */
    @Test
    void replicaSetUpdateOfAVolumeThatIsGoneIsAnswered() throws Exception {
        // The uuid gone names no volume. Any non-null answer within 10 s passes, so the test only
        // checks that the update is answered.
        startWithMetadataDevice();
        RpcControl control = RpcControl.create(DIRVOLUMES.UpdateReplicaSetResponse.getDefaultInstance());
        new DIRVOLUMESServiceClient(channel).updateReplicaSet(DIRVOLUMES.UpdateReplicaSetRequest.newBuilder()
                .setUuid("gone").setReplicaSetVersion(1).addMetadataDeviceId(7).build(), control);
        assertNotNull(control.getResponse(10_000));
    }

    /**
     * Builds the control under the tenant admin's scope, as createVolume does, then lists that
     * user's volumes.
     */
    private static DIRVOLUMES.GetVolumeListResponse listVolumes(DIRVOLUMESServiceClient volumes, String tenantId)
            throws Exception {
        RpcControl control;
        try (RpcControl.Scope user = asAlice(tenantId)) {
            control = RpcControl.create(DIRVOLUMES.GetVolumeListResponse.getDefaultInstance());
        }
        volumes.getVolumeList(DIRVOLUMES.GetVolumeListRequest.getDefaultInstance(), control);
        return (DIRVOLUMES.GetVolumeListResponse) control.getResponse(10_000);
    }

    /**
     * The rename runs inside the scope. The listing by the same user then shows one volume with
     * the same uuid and the new name.
     */
    @Test
    void renamedVolumeIsListedUnderItsNewName() throws Exception {
        String tenantId = startWithMetadataDevice();
        String uuid = createVolume(tenantId, "data");
        DIRVOLUMESServiceClient volumes = new DIRVOLUMESServiceClient(channel);
        try (RpcControl.Scope user = asAlice(tenantId)) {
            volumes.renameVolume(DIRVOLUMES.RenameVolumeRequest.newBuilder().setUuid(uuid).setNewName("results")
                    .build());
        }
        DIRVOLUMES.GetVolumeListResponse listed = listVolumes(volumes, tenantId);
        assertEquals(1, listed.getVolumeCount());
        assertEquals(uuid, listed.getVolume(0).getUuid());
        assertEquals("results", listed.getVolume(0).getName());
    }

    /**
     * A volume erased at once: the health manager's erase policy gives it an ERASE_VOLUMES task; once
     * its volume's task has finished at the metadata service (the stand-in {@link FinishingTasks}),
     * the volume is gone.
     */
    @Test
    void volumeErasedAtOnceIsGoneOnceItsEraseTaskHasFinished() throws Exception {
        // The map repeats setUp's two keys and adds a task query interval of 1 s, so the erase
        // task is both queued and queried well within await's 5 s.
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "healthManager.checkInterval", "1", "registry.taskQueryInterval", "1"));
        String tenantId = startWithMetadataDevice();
        String uuid = createVolume(tenantId, "old");
        // Enabling the health manager with a default erase policy lets one of its rounds, which
        // run every second here, queue the erase task.
        new CONFIGURATIONServiceClient(channel).setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest
                .newBuilder().setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION)
                .setSystemConfiguration(SystemConfiguration.newBuilder().setHealthManagerConfig(
                        SystemConfiguration.HealthManagerConfig.newBuilder().setEnable(true)
                                .setEraseVolumePolicy(SystemConfiguration.EraseVolumePolicy.getDefaultInstance())))
                .build());
        DIRVOLUMESServiceClient volumes = new DIRVOLUMESServiceClient(channel);
        RpcControl erase;
        try (RpcControl.Scope user = asAlice(tenantId)) {
            erase = RpcControl.create(DIRVOLUMES.EraseVolumeResponse.getDefaultInstance());
        }
        // The erase answer only confirms the request; the removal itself waits for the task.
        volumes.eraseVolume(DIRVOLUMES.EraseVolumeRequest.newBuilder().setUuid(uuid).setForce(true).build(), erase);
        erase.getResponse(10_000);

        MAINTENANCEAPIServiceClient tasks = new MAINTENANCEAPIServiceClient(channel);
        // The first await sees the erase task queued. The second waits until the scraper has
        // queried FinishingTasks, seen FINISHED, and the volume has left the system state.
        await(() -> tasks.getTasks(MAINTENANCEAPI.GetTasksRequest.getDefaultInstance()).getTaskList().stream()
                .anyMatch(task -> task.getTaskType() == MAINTENANCEAPI.TaskType.ERASE_VOLUMES));
        await(() -> SystemStateProvider.getCurrentSystemState().getVolume(uuid) == null);
        // The tenant's volume listing agrees with the system state.
        assertEquals(0, listVolumes(volumes, tenantId).getVolumeCount());
    }

    /**
     * A bucket is refused without credentials. Under the user's scope it lands in the user's
     * default volume, a second create with the same name fails, and it resolves to that volume.
     */
    @Test
    void bucketIsCreatedInTheUsersDefaultVolumeAndResolved() throws Exception {
        String tenantId = startWithMetadataDevice();
        String volumeUuid = createVolume(tenantId, "s3");
        DIRBUCKETSServiceClient buckets = new DIRBUCKETSServiceClient(channel);
        DIRBUCKETS.CreateBucketRequest create = DIRBUCKETS.CreateBucketRequest.newBuilder()
                .setBucketName("photos").build();

        // Without user credentials nothing is created.
        PBRPCException refused = assertThrows(PBRPCException.class, () -> buckets.createBucket(create));
        assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());

        try (RpcControl.Scope user = asAlice(tenantId)) {
            // The default volume is set for the delegated user, so createBucket inside the same
            // scope places the bucket there.
            buckets.setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest.newBuilder()
                    .setVolumeUuid(volumeUuid).build());
            assertEquals(volumeUuid, buckets.createBucket(create).getVolumeUuid());
            PBRPCException taken = assertThrows(PBRPCException.class, () -> buckets.createBucket(create));
            assertEquals(RPC.ErrorType.ENTITY_EXISTS_ALREADY, taken.getErrorType());
        }

        // Resolving runs outside the scope, and the bucket lives in a shared volume rather than an
        // exclusive one.
        DIRBUCKETS.ResolveBucketResponse resolved = buckets.resolveBucket(
                DIRBUCKETS.ResolveBucketRequest.newBuilder().setBucketName("photos").build());
        assertEquals(volumeUuid, resolved.getVolumeUuid());
        assertEquals(false, resolved.getExclusiveVolumeBucket());
    }

    /**
     * A tenant switches its default volume: new buckets are made in the new default, and the former
     * one is no longer a default. The former default is the one the volumes' uuid order lists last.
     */
    @Test
    void bucketIsCreatedInTheNewDefaultVolumeOnceTheDefaultIsSwitched() throws Exception {
        String tenantId = startWithMetadataDevice();
        String first = createVolume(tenantId, "s3-a");
        String second = createVolume(tenantId, "s3-b");
        // With first = "b1" and second = "a2", compareTo is positive, so first becomes the former
        // default and second the new one.
        String formerDefault = first.compareTo(second) > 0 ? first : second;
        String newDefault = formerDefault.equals(first) ? second : first;
        DIRBUCKETSServiceClient buckets = new DIRBUCKETSServiceClient(channel);
        try (RpcControl.Scope user = asAlice(tenantId)) {
            buckets.setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest.newBuilder()
                    .setVolumeUuid(formerDefault).build());
            buckets.setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest.newBuilder()
                    .setVolumeUuid(newDefault).build());
            assertEquals(newDefault, buckets.createBucket(DIRBUCKETS.CreateBucketRequest.newBuilder()
                    .setBucketName("photos").build()).getVolumeUuid());
        }
        // After the switch, the former default's tenant-default flag is cleared in the system
        // state.
        assertEquals(false, SystemStateProvider.getCurrentSystemState().getVolume(formerDefault).isTenantDefault());
    }

    /**
     * Reports a mount error for file system fs-7, which startWithMetadataDevice gave to device 7.
     */
    @Test
    void reportedMountErrorMarksTheDeviceDefectiveAndTheNextRoundDegradesTheSystem() throws Exception {
        startWithMetadataDevice();
        HEALTHMANAGERServiceClient healthManager = new HEALTHMANAGERServiceClient(channel);
        HEALTHMANAGER.SetDeviceMountErrorRequest report = HEALTHMANAGER.SetDeviceMountErrorRequest.newBuilder()
                .setFsUuid("fs-7").setErrorReport("superblock unreadable").build();

        // notUpdated is false because the first report changed the device.
        assertEquals(false, healthManager.setDeviceMountError(report).getNotUpdated());
        DeviceView device = SystemStateProvider.getCurrentSystemState().getDevice(7);
        assertTrue(device.isDefective());
        assertEquals(DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED, device.getMountState());
        // the same report again changes nothing
        assertEquals(true, healthManager.setDeviceMountError(report).getNotUpdated());

        HEALTHMANAGER.GetHealthManagerStatusRequest status = HEALTHMANAGER.GetHealthManagerStatusRequest
                .getDefaultInstance();
        // Health checks run every second under setUp's override, so await's 5 s cover several
        // rounds.
        await(() -> healthManager.getHealthManagerStatus(status).getHealthManagerStatus().getSystemHealth()
                == HEALTHMANAGER.HealthManagerStatus.SystemHealth.DEGRADED);
        // The degraded state carries exactly one reason, naming device 7.
        assertEquals(List.of("Device 7 is defective"),
                healthManager.getHealthManagerStatus(status).getHealthManagerStatus().getSystemHealthReasonList());
    }

    /**
     * The stored rule equals the one sent, plus the uuid the service assigned.
     */
    @Test
    void createdNotificationRuleIsListed() {
        NOTIFICATIONSServiceClient notifications = new NOTIFICATIONSServiceClient(channel);
        NOTIFICATIONSDATAMODEL.NotificationRule rule = NOTIFICATIONSDATAMODEL.NotificationRule.newBuilder()
                .addFilterSource(NOTIFICATIONSDATAMODEL.NotificationSource.QUOTA_MANAGER)
                .setSeverity(NOTIFICATIONSDATAMODEL.Severity.ERROR).build();
        String uuid = notifications.createNotificationRule(NOTIFICATIONS.CreateNotificationRuleRequest.newBuilder()
                .setRuleToCreate(rule).build()).getUuid();
        assertEquals(List.of(rule.toBuilder().setUuid(uuid).build()), notifications.getNotificationRules(
                NOTIFICATIONS.GetNotificationRulesRequest.getDefaultInstance()).getRuleList());
    }

    @Test
    void queuedTaskIsTakenUpByTheTaskScraper() throws Exception {
        // the scraper's rounds every second (as every 10 s)
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "registry.taskQueryInterval", "1"));
        // Starts the registry with the 1 s query interval already in force.
        startWithMetadataDevice();
        MAINTENANCEAPIServiceClient tasks = new MAINTENANCEAPIServiceClient(channel);
        // A SCRUB task started without naming any volume.
        String taskId = tasks.startTask(MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(MAINTENANCEAPI.TaskType.SCRUB).build()).getTaskId();
        MAINTENANCEAPI.GetTasksRequest list = MAINTENANCEAPI.GetTasksRequest.getDefaultInstance();
        // no volume to scrub: it ends at once, saying so, rather than staying scheduled
        await(() -> tasks.getTasks(list).getTask(0).getTaskState() == MAINTENANCEAPI.TaskState.FAILED);
        assertEquals(taskId, tasks.getTasks(list).getTask(0).getTaskId());
        assertTrue(tasks.getTasks(list).getTask(0).getBriefErrorMessage().startsWith("Nothing to run"));
    }

    /**
     * A tenant over the file count of the tenants' default quota by the usage its volume reports (as the
     * registry records a metadata service's accounting stream) is out of quota.
     */
    @Test
    void tenantOverItsDefaultQuotaByTheReportedUsageIsOutOfQuota() throws Exception {
        // A tenant quota pool of 5 files against a reported usage of 7 files: 7 > 5, so the tenant
        // must be listed as out of quota for FILE_COUNT.
        String tenantId = startWithMetadataDevice();
        String volumeUuid = createVolume(tenantId, "data");
        new CONFIGURATIONServiceClient(channel).setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest
                .newBuilder().setConfiguration(CONFIGURATION.GlobalConfigurationType.QUOTA_POOL)
                .setQuotaPool(QUOTADATAMODEL.QuotaPool.newBuilder().setAssignedEntity(QUOTADATAMODEL.ConsumingEntity
                        .newBuilder().setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT))
                        .addQuota(QUOTADATAMODEL.Resource.newBuilder()
                                .setUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT).setValue(5)))
                .build());
        // UsageCache.updateUsage, as AccountingSubscriber calls it, on the registry's usage cache
        Field usageCache = RegistryServer.class.getDeclaredField("usageCache");
        usageCache.setAccessible(true);
        Method updateUsage = UsageCache.class.getDeclaredMethod("updateUsage", ByteString.class,
                MRCMANAGEMENT.VolumeUsage.class, long.class, DatabaseTransaction.class);
        updateUsage.setAccessible(true);
        // The usage is written in a VOLUME_USAGE batch and committed before the quota query reads
        // it.
        try (DatabaseTransaction tx = database.getTable(TableHandle.VOLUME_USAGE).newBatch()) {
            // The arguments are the tenant id as UTF-8 bytes, usage with file count 7 for the
            // volume, the current time and the open transaction.
            updateUsage.invoke(usageCache.get(registry), ByteString.copyFromUtf8(tenantId),
                    MRCMANAGEMENT.VolumeUsage.newBuilder().setVolumeUuid(volumeUuid).setTotalUsage(
                            MRCMANAGEMENT.VolumeUsage.Usage.newBuilder().setFileCount(7)).build(),
                    System.currentTimeMillis(), tx);
            tx.commit();
        }

        RpcControl outOfQuota = RpcControl.create(QUOTA.GetOutOfQuotaEntitiesResponse.getDefaultInstance());
        new QUOTAServiceClient(channel).getOutOfQuotaEntities(QUOTA.GetOutOfQuotaEntitiesRequest.getDefaultInstance(),
                outOfQuota);
        // Exactly one resource entry, FILE_COUNT, holding one tenant entity identified by the
        // tenant's id.
        assertEquals(List.of(QUOTA.EntitiesByResource.newBuilder()
                        .setResourceUnit(QUOTADATAMODEL.Resource.Unit.FILE_COUNT)
                        .addConsumingEntity(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                                .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT).setIdentifier(tenantId))
                        .build()),
                ((QUOTA.GetOutOfQuotaEntitiesResponse) outOfQuota.getResponse(10_000)).getEntitiesByResourceList());
    }
}
