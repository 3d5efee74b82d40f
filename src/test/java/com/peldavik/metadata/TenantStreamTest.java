package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANTServiceClient;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tenants the metadata service knows from the registry's tenant stream. The tenant service is
 * played by the test: each stream it opens answers with the full state of its tenants.
 */
public class TenantStreamTest {

    /**
     * One thread: the stream's tasks run on it one after another, so waiting for an empty task
     * waits for everything queued before it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @AfterEach
    public void tearDown() {
        executor.shutdownNow();
    }

    /** Answers each stream with the full list of the tenants it holds then. */
    static class TenantService extends TENANTServiceClient {
        /**
         * Volatile, because the test thread sets it and whatever thread opens a stream reads it.
         */
        volatile List<TENANT.Tenant> tenants = List.of();

        TenantService() {
            // No channel: streamTenantEvents is overridden below and answers without one.
            super(null);
        }

        @Override
        public void streamTenantEvents(TENANT.StreamTenantEventsRequest request, RpcControl control) {
            // An interim success keeps the stream open; its one message carries every tenant the
            // service holds at that moment.
            control.handleMessageResponse(RPC.RPCHeader.newBuilder()
                            .setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS)
                            .setInterimResponse(true)
                            .build(),
                    TENANT.StreamTenantEventsResponse.newBuilder().addAllTenant(tenants).build(), null);
        }
    }

    @Test
    public void aTenantDeletedBetweenTwoStreamsIsForgotten() throws Exception {
        ByteString tenantId = ByteString.copyFromUtf8("t-1");
        ByteString user = ByteString.copyFromUtf8("alice");
        TenantService service = new TenantService();
        service.tenants = List.of(TENANT.Tenant.newBuilder().setTenantId("t-1").setTenantName("tenant-1")
                .addPrivilegedUser("alice").build());
        TenantStream tenants = new TenantStream("mrc-test", executor, service);
        tenants.start();
        tenants.awaitReady();
        assertEquals(ByteString.copyFromUtf8("tenant-1"), tenants.getTenantName(tenantId));
        assertTrue(tenants.hasTenantAccess(tenantId, user, List.of()));

        // the tenant is deleted while the stream is down; the next stream's full state lacks it
        service.tenants = List.of();
        // A second start opens a new stream, whose full state now holds no tenants.
        tenants.start();
        // The first empty task waits for the work queued before it, the second for whatever that
        // work queued in turn.
        executor.submit(() -> { }).get();
        executor.submit(() -> { }).get();

        assertNull(tenants.getTenantName(tenantId));
        assertFalse(tenants.hasTenantAccess(tenantId, user, List.of()));
        tenants.shutdown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    }
}
