/*
 * Starts a registry on three free ports with a LicenseManager built from its no-argument
 * constructor, plus a ping dispatcher and a client channel manager pointed at the registry's RPC
 * port. It then checks two things through a registry client. A setupService call for an API proxy
 * must fail with ACCESS_DENIED, yet getServices must still return at least one service. The
 * finally block shuts down clients, pings and registry in that order and resets the global
 * constant overrides to an empty map, so no override outlives the test.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.RPC;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The registry started with the product's licence source, which grants nothing. */
class UnlicensedRegistryTest {

    @TempDir
    File dir;

    @Test
    void unlicensedRegistryRunsOnAndRefusesSetups() throws Exception {
        // Only this port is kept in a variable, because the client side must reach it too; the
        // other two free ports go to the registry alone.
        int rpcPort = TestMetadataCluster.freePort();
        RegistryService2 registry = TestRegistry.start(dir, rpcPort, TestMetadataCluster.freePort(),
                TestMetadataCluster.freePort(), new LicenseManager());
        RpcDispatcher pings = TestMetadataCluster.startPings();
        ChannelFactoryManager clients = TestMetadataCluster.startClients(pings, rpcPort);
        try {
            // The client is built on the default channel factory of the manager that was started
            // against rpcPort.
            DIRREGISTRYServiceClient client = new RegistryClientFactory(clients.getDefaultChannelFactory())
                    .createRegistryClient(RetryOptions.RetryBehavior.INTERACTIVE);
            PBRPCException refused = assertThrows(PBRPCException.class, () -> client.setupService(
                    DIRREGISTRY.SetupServiceRequest.newBuilder().setServiceUuid("api-1")
                            .setServiceType(DIRTYPES.ServiceOrDeviceType.API_PROXY).setHostname("127.0.0.1")
                            .setReleaseVersion("4.6").build()));
            // Checking the error type separates the registry's refusal from any other failed call;
            // assertThrows alone would accept every PBRPCException.
            assertEquals(RPC.ErrorType.ACCESS_DENIED, refused.getErrorType());
            // still serving: its own devices were registered at its start
            assertTrue(client.getServices(DIRREGISTRY.GetServicesRequest.newBuilder()
                    .setServiceUuid("registry-test").build()).getServiceCount() > 0);
        } finally {
            clients.shutdown();
            pings.shutdown();
            registry.shutdown();
            GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
        }
    }
}
