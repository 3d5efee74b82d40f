/*
 * Checks that after a volume's backend creation fails, that volume's Lucene index can still be
 * opened on disk. start launches a test registry, turns Lucene on through a global override and
 * builds a volume engine on a random volume. stop undoes these in reverse order and clears the
 * override. The single test registers a second volume whose backend creation fails, then opens and
 * closes that volume's index.
 */
package com.peldavik.metadata.volume;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static com.peldavik.metadata.TestMetadataCluster.startClients;
import static com.peldavik.metadata.TestMetadataCluster.startPings;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.metadata.lucene.LuceneIndexer;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backend of a volume created by the volume engine with Lucene enabled. */
class BackendCreatorTest {

    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static TestMetadataCluster.VolumeEngine engine;

    @BeforeAll
    static void start() throws Exception {
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        // Set before the engine is built, so the engine below is created with it in effect.
        GlobalConstants.getInstance().setOverrideValues(Map.of("metadata.lucene.enabled", "true"));
        pings = startPings();
        clients = startClients(pings, registryPort);
        engine = new TestMetadataCluster.VolumeEngine(dir, new RegistryClientFactory(clients.getDefaultChannelFactory())
                .createTenantClient(RetryOptions.RetryBehavior.INTERACTIVE),
                ByteString.copyFromUtf8(UUID.randomUUID().toString()));
    }

    @AfterAll
    static void stop() throws Exception {
        if (engine != null) {
            engine.shutdown();
        }
        if (clients != null) {
            clients.shutdown();
            pings.shutdown();
        }
        if (registry != null) {
            registry.shutdown();
        }
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    @Test
    void aFailedCreationLeavesTheVolumesIndexFree() throws Exception {
        // a volume database of a tenant the policies do not know: the creation of its backend fails
        ByteString volume = ByteString.copyFromUtf8(UUID.randomUUID().toString());
        // Creates the volume's replicated database directly, with the single replica 1 and the
        // metadata layout's index comparators.
        engine.database.getStore().createReplicatedDatabase(volume.toStringUtf8(),
                new ReplicaSet(new ReplicaFactory(""), List.of("1"), ReplicaSet.MIN_VERSION),
                MetadataLayout.getIndexComparators());
        // Registers the volume under tenant with replica 1, so the device manager has a volume to
        // open.
        engine.manager.getVolumeRegistry().addVolume(volume, ByteString.copyFromUtf8("tenant"), Set.of(1L));
        // getVolume is where the backend gets created, and here it throws.
        assertThrows(ErrorResponseException.class, () -> engine.manager.getDeviceManager().getVolume(volume));
        // The test passes only if the failed volume's index opens without an error; it is closed
        // at once.
        LuceneIndexer.openOnDisk(engine.database.getConfig().getIndexDirectory(), volume.toStringUtf8()).close();
    }
}
