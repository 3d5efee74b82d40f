/*
 * Starts one registry for the whole class through TestRegistry, with ping and client channels from
 * TestMetadataCluster, and drives it over RPC and DNS. All static clients come from the default
 * channel factory; the maintenance client, keystore client and raw virtual IP sends each use a
 * channel to the registry target. Tests share this running registry, so state left by one, such as
 * a set-up service, a lease or the DNS configuration, stays for the rest; each test therefore uses
 * its own identifiers. stop shuts down in reverse order of start and clears the global overrides
 * set during start.
 */
package com.peldavik.registry;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static com.peldavik.metadata.TestMetadataCluster.setSystemConfiguration;
import static com.peldavik.metadata.TestMetadataCluster.startClients;
import static com.peldavik.metadata.TestMetadataCluster.startPings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.VIRTUALIP;
import com.peldavik.proto.VIRTUALIPServiceSkeleton;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcChannel;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * The registry as its start joins it, on a fresh bootstrap device, behind a licence of the test.
 * One registry per process, as in production (the cluster uuid a setup learns is process-wide).
 */
class RegistryStartTest {

    /** The test's licence source: a cluster licence without limits. */
    static class TestLicense extends LicenseManager {
        /**
         * Both the feature set and the licence type are CLUSTER_EDITION_2020; no other field is
         * set.
         */
        @Override
        public LICENSE.LicenseDetails getLicenseDetails() {
            return LICENSE.LicenseDetails.newBuilder()
                    .setFeatureSet(LICENSE.LicenseFeatureSet.CLUSTER_EDITION_2020)
                    .setLicenseType(LICENSE.LicenseFeatureSet.CLUSTER_EDITION_2020)
                    .build();
        }
    }

    /**
     * Static TempDir shared by the whole class; TestRegistry creates the bootstrap device under
     * it.
     */
    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static DIRREGISTRYServiceClient client;
    private static MAINTENANCEAPIServiceClient tasks;
    private static KEYSTOREServiceClient keystore;
    /**
     * Kept apart from the keystore client so renewVirtualIp can send on it directly.
     */
    private static RpcChannel registryChannel;
    /**
     * Kept for the DNS test's resolver.
     */
    private static int dnsPort;

    @BeforeAll
    static void start() throws Exception {
        // As RegistryService2.main joins the start, with the test's licence source.
        int rpcPort = freePort();
        dnsPort = freePort();
        // The HTTP port is taken inline; only the RPC and DNS ports are needed later.
        registry = TestRegistry.start(dir, rpcPort, freePort(), dnsPort);

        pings = startPings();
        clients = startClients(pings, rpcPort);
        // Interactive retry behaviour, the same behaviour as the two channels below.
        client = new RegistryClientFactory(clients.getDefaultChannelFactory())
                .createRegistryClient(RetryOptions.RetryBehavior.INTERACTIVE);
        tasks = new MAINTENANCEAPIServiceClient(clients.getDefaultChannelFactory().createChannel(
                ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions.RetryBehavior.INTERACTIVE));
        registryChannel = clients.getDefaultChannelFactory().createChannel(
                ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions.RetryBehavior.INTERACTIVE);
        keystore = new KEYSTOREServiceClient(registryChannel);
    }

    @AfterAll
    static void stop() {
        // Clients and pings go before the registry; the override reset undoes the cpu pinning
        // override TestRegistry set.
        clients.shutdown();
        pings.shutdown();
        registry.shutdown();
        GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
    }

    /**
     * API_PROXY service at loopback; the release string decides acceptance, as the two setup tests
     * show: 4.6 is accepted and 1.0 is refused.
     */
    private static DIRREGISTRY.SetupServiceRequest setup(String uuid, String release) {
        return DIRREGISTRY.SetupServiceRequest.newBuilder().setServiceUuid(uuid)
                .setServiceType(DIRTYPES.ServiceOrDeviceType.API_PROXY).setHostname("127.0.0.1")
                .setReleaseVersion(release).build();
    }

    @Test
    void serviceSetUpAndRegisteredIsReadBack() {
        DIRREGISTRY.SetupServiceResponse response = client.setupService(setup("api-1", "4.6"));
        assertTrue(response.hasClusterUuid());

        DIRDATAMODEL.NetworkEndpoint address = DIRDATAMODEL.NetworkEndpoint.newBuilder()
                .setIpAddress("127.0.0.1").setPort(8787).build();
        // The gateway address given here is read back as the service's first network address.
        client.registerService(DIRREGISTRY.RegisterServiceRequest.newBuilder().setServiceUuid("api-1")
                .setDefaultGatewayAddress(address).build());

        DIRREGISTRY.GetServicesResponse services = client.getServices(DIRREGISTRY.GetServicesRequest.newBuilder()
                .setServiceUuid("api-1").build());
        assertEquals(1, services.getServiceCount());
        assertEquals("api-1", services.getService(0).getServiceUuid());
        assertTrue(services.getService(0).getIsRegistered());
        assertEquals(address, services.getService(0).getNetworkAddresses(0));
    }

    @Test
    void unsupportedReleaseIsRefused() {
        PBRPCException refused = assertThrows(PBRPCException.class, () -> client.setupService(setup("api-2", "1.0")));
        assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());
    }

    private static List<MAINTENANCEAPI.TaskInfo> listTasks() {
        return tasks.getTasks(MAINTENANCEAPI.GetTasksRequest.getDefaultInstance()).getTaskList();
    }

    @Test
    void taskStartedByAServiceIsListedCanceledAndRemoved() throws Exception {
        // The test expects this task to be the only one listed, so no other test may start tasks.
        String taskId = tasks.startTask(MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(MAINTENANCEAPI.TaskType.SCRUB).build()).getTaskId();
        assertEquals(List.of(taskId), listTasks().stream().map(MAINTENANCEAPI.TaskInfo::getTaskId).toList());
        assertEquals(MAINTENANCEAPI.TaskState.QUEUED, listTasks().get(0).getTaskState());

        // removing a task not ended is refused; canceled, it is removed
        MAINTENANCEAPI.StopTaskRequest.Builder stop = MAINTENANCEAPI.StopTaskRequest.newBuilder().addTaskId(taskId);
        // The builder is reused and setDelete changes it in place: delete true is refused while
        // the task is queued, false cancels, and true then removes it.
        PBRPCException refused = assertThrows(PBRPCException.class, () -> tasks.stopTask(stop.setDelete(true).build()));
        assertEquals(RPC.ErrorType.INVALID_ARGUMENTS, refused.getErrorType());
        tasks.stopTask(stop.setDelete(false).build());
        assertEquals(MAINTENANCEAPI.TaskState.CANCELED, listTasks().get(0).getTaskState());
        tasks.stopTask(stop.setDelete(true).build());
        assertTrue(listTasks().isEmpty());

        // resuming is a user's call: a request without user credentials is refused
        refused = assertThrows(PBRPCException.class, () -> tasks.resumeTask(
                MAINTENANCEAPI.ResumeTaskRequest.newBuilder().addTaskId(taskId).build()));
        assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());
    }

    @Test
    void keystoreWithoutMasterKeyHandsOutNoKey() {
        // RpcControl is created with the response prototype; getResponse throws the call's error
        // as a PBRPCException.
        RpcControl masterKey = RpcControl.create(KEYSTORE.GetMasterKeyResponse.getDefaultInstance());
        keystore.getMasterKey(KEYSTORE.GetMasterKeyRequest.getDefaultInstance(), masterKey);
        PBRPCException refused = assertThrows(PBRPCException.class, masterKey::getResponse);
        assertEquals(RPC.ErrorType.ENTITY_NOT_FOUND, refused.getErrorType());

        RpcControl volumeKeys = RpcControl.create(KEYSTORE.GetOrCreateDecryptedVolumeKeysResponse.getDefaultInstance());
        // On the fresh device the volume key request fails with KEYSTORE_LOCKED, unlike the master
        // key read above.
        keystore.getOrCreateDecryptedVolumeKeys(KEYSTORE.GetOrCreateDecryptedVolumeKeysRequest.newBuilder()
                .addRequestedKey(KEYSTORE.KeyIdentifier.newBuilder().setVolumeUuid("v1")).build(), volumeKeys);
        refused = assertThrows(PBRPCException.class, volumeKeys::getResponse);
        assertEquals(RPC.ErrorType.KEYSTORE_LOCKED, refused.getErrorType());
    }

    /** Renews the virtual IP's lease for the requestor (no client class holds the call: sent on the channel). */
    private static VIRTUALIP.RenewVirtualIpResponse renewVirtualIp(String requestor) throws Exception {
        // Sends on the raw channel with the virtual IP interface id; the response comes from the
        // control and is cast.
        RpcControl control = RpcControl.create(VIRTUALIP.RenewVirtualIpResponse.getDefaultInstance());
        registryChannel.send(VIRTUALIPServiceSkeleton.Declaration.INTERFACE_ID, 1,
                VIRTUALIP.RenewVirtualIpRequest.newBuilder().setVirtualIp("10.9.8.7").setRequestor(requestor)
                        .setValidForMs(60000).setLeaseSubject("nfs").build(), null, control, null, RpcChannel.DEFAULT);
        return (VIRTUALIP.RenewVirtualIpResponse) control.getResponse();
    }

    @Test
    void virtualIpLeasedToOneGatewayIsDeniedToAnother() throws Exception {
        // The same requestor renews twice and is granted both times; another requestor is denied
        // and told the current owner.
        assertEquals(VIRTUALIP.RenewVirtualIpResponse.State.GRANTED, renewVirtualIp("gw-1").getVirtualIpState());
        assertEquals(VIRTUALIP.RenewVirtualIpResponse.State.GRANTED, renewVirtualIp("gw-1").getVirtualIpState());
        VIRTUALIP.RenewVirtualIpResponse denied = renewVirtualIp("gw-2");
        assertEquals(VIRTUALIP.RenewVirtualIpResponse.State.DENIED, denied.getVirtualIpState());
        assertEquals("gw-1", denied.getCurrentOwner());
    }

    @Test
    void dnsServerEnabledWithoutMailSenderAnswersItsNames() throws Exception {
        // registry.cfg names no mail.smtp.default_sender
        setSystemConfiguration(new RegistryClientFactory(clients.getDefaultChannelFactory()), system ->
                system.toBuilder().setDnsServerConfig(GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig
                        .newBuilder().setEnable(true).setDomain("store.test")).build());
        SimpleResolver resolver = new SimpleResolver("127.0.0.1");
        resolver.setPort(dnsPort);
        resolver.setTimeout(java.time.Duration.ofSeconds(1));
        Message query = Message.newQuery(Record.newRecord(Name.fromString("api.store.test."), Type.A, 1));
        // Starts at SERVFAIL so the loop runs. It retries up to 100 times at 100 ms, about 10
        // seconds, while the answer is SERVFAIL or the send throws IOException.
        int rcode = Rcode.SERVFAIL;
        for (int i = 0; i < 100 && rcode == Rcode.SERVFAIL; i++) {
            Thread.sleep(100);
            try {
                rcode = resolver.send(query).getRcode();
            } catch (java.io.IOException notYetListening) {
                // the server starts with the configuration's delivery
            }
        }
        // Known name answers NOERROR; a name the registry does not serve answers NXDOMAIN.
        assertEquals(Rcode.NOERROR, rcode);
        Message unknown = resolver.send(Message.newQuery(
                Record.newRecord(Name.fromString("nothing.store.test."), Type.A, 1)));
        assertEquals(Rcode.NXDOMAIN, unknown.getRcode());
    }
}
