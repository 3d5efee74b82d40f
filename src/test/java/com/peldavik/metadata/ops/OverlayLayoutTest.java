/*
 * One test places a file layout on a volume of a volume engine started once for the class and shut
 * down after all its tests. Inside a single transaction it creates an inode, replaces the store's
 * policy engine with a copy of the volume policies set to three replicas, and asks
 * FileLayoutFactory for an encrypted layout. It checks that the layout carries the encryption
 * context passed in.
 */
package com.peldavik.metadata.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.policies.ConfigValue;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.SegmentLayoutConfig;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layout of an overlay, as FileOpener.placeFile asks the FileLayoutFactory for it, on a volume
 * of the volume engine.
 */
class OverlayLayoutTest {

    /**
     * JUnit creates one static directory for the whole class, shared by every test.
     */
    @TempDir
    static File dir;

    private static TestMetadataCluster.VolumeEngine engine;
    /**
     * A random UUID gives the volume a fresh name on each run.
     */
    private static final ByteString volume = ByteString.copyFromUtf8(UUID.randomUUID().toString());

    @BeforeAll
    static void start() throws Exception {
        engine = TestMetadataCluster.VolumeEngine.onRegistry(dir, volume);
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers start failing before the engine was assigned.
        if (engine != null) {
            engine.shutdown();
        }
    }

    @Test
    void anOverlayOfAnEncryptedFileIsEncrypted() {
        ByteString root = ByteString.copyFromUtf8("root");
        // runTransaction hands back the value the lambda returns.
        SegmentLayoutConfig layout = engine.manager.runTransaction(volume, session -> {
            // The new file is named "f" under parent 1, gets a fresh inode ID, and has mode
            // 0100644, an octal regular file.
            InodeMetadata overlay = InodeMetadata.newFileFromLinks(session.getTenantId(),
                    session.getVolumeUuidBytes(), List.of(1L), List.of(ByteString.copyFromUtf8("f")),
                    session.createInodeId(), 1000L, root, root, 0100644, 0L, false, 0, 0, null);
            // The volume's policies: three replicas, no encryption.
            PolicyContext volumePolicies = session.getStore().getPolicyEngine();
            // The file policy is cast to Policies, copied, and given replication factor 3.
            POLICIESDATAMODEL.Policies policies = ((POLICIESDATAMODEL.Policies) volumePolicies.getFilePolicy().getValue())
                    .toBuilder().setReplicationRedundancyDetails(
                            POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.newBuilder().setReplicationFactor(3))
                    .build();
            // The store's policy engine is replaced so that the layout factory reads the changed
            // policies.
            session.getStore().setPolicyEngine(new PolicyContext(volumePolicies.getVolume(), volumePolicies.getLabels(),
                    new ConfigValue(policies), policies, new ConfigValue(volumePolicies.getVolumeConfiguration())));
            SegmentLayoutConfig placed = new FileLayoutFactory().createEncryptedLayout(session.getStore(), overlay, 0L,
                    null, true, FILEDATAMODEL.FileEncryptionContext.getDefaultInstance());
            // The session is committed before the layout leaves the transaction.
            session.commit();
            return placed;
        });
        // The expected value is the same default context that was handed to createEncryptedLayout.
        assertEquals(FILEDATAMODEL.FileEncryptionContext.getDefaultInstance(), layout.getEncryptionContext());
    }
}
