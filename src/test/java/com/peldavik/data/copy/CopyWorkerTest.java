/*
 * Starts a registry and a data service whose device folder is empty, then reaches the service's
 * copy worker over RPC by the service uuid "data-copy". Files are created and read through a
 * JniClientAdapter whose volume root is a folder under the temp dir, set both as a local constant
 * override and as a cluster constant override. Each test first writes the source file and an empty
 * target file, then asks startCopy for the range from offset 0 over the given length, and checks
 * the returned status, the byte count and the target content.
 */
package com.peldavik.data.copy;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static com.peldavik.metadata.TestMetadataCluster.serviceConfig;
import static com.peldavik.metadata.TestMetadataCluster.setSystemConfiguration;
import static com.peldavik.metadata.TestMetadataCluster.startClients;
import static com.peldavik.metadata.TestMetadataCluster.startPings;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.peldavik.client.ClientContext;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.data.DataService2;
import com.peldavik.data.DataServiceConfig;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The copy worker as the data service joins it (COPYWORKER on its RPC port), behind a registry with
 * the test's licence source; the volumes are the client stand-in's folders under the temp dir.
 */
class CopyWorkerTest {

    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static DataService2 service;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static COPYWORKERServiceClient copyWorker;
    private static JniClientAdapter adapter;

    @BeforeAll
    static void start() throws Exception {
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        // The local override makes this process's adapter use the temp-dir volume root. The
        // cluster override below gives the services the same path.
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "client.volumeRoot", new File(dir, "volumes").getPath()));
        pings = startPings();
        clients = startClients(pings, registryPort);
        // The volumes' root as the administrator sets it for the cluster (the services' setup
        // applies the cluster's constants).
        setSystemConfiguration(new RegistryClientFactory(clients.getDefaultChannelFactory()), system -> system.toBuilder()
                .setClusterConfiguration(system.getClusterConfiguration().toBuilder().addGlobalConstantOverride(
                        GLOBALCONFIGURATION.GlobalConstantOverride.newBuilder().setName("client.volumeRoot")
                                .setValue(new File(dir, "volumes").getPath()))).build());

        // An empty device folder: the copy worker needs no data device, since it moves file
        // content through the volumes.
        assertTrue(new File(dir, "data-devices").mkdirs());
        ConfigSource src = serviceConfig(registryPort, "data-copy", new File(dir, "data-devices"));
        DataServiceConfig config = new DataServiceConfig(src);
        assertTrue(config.checkConfig());
        service = new DataService2(config);
        service.start();

        // As the metadata service's copy scheduler reaches a copy worker: by the service's uuid.
        copyWorker = new COPYWORKERServiceClient(clients.getDefaultChannelFactory().createChannel(
                Lists.newArrayList(RpcTargets.getTargetPrefix(TargetType.SERVICE) + "data-copy"),
                RetryOptions.RetryBehavior.INTERACTIVE));
        // The adapter finds the registry on the loopback address and never retries. It is released
        // first in stop().
        adapter = new JniClientAdapter(new String[] {"registry:127.0.0.1"}, null,
                RetryOptions.RetryBehavior.NEVER, false, false);
    }

    @AfterAll
    static void stop() {
        if (adapter != null) {
            adapter.release();
        }
        if (clients != null) {
            clients.shutdown();
            pings.shutdown();
        }
        if (service != null) {
            service.shutdown();
        }
        if (registry != null) {
            registry.shutdown();
        }
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    /**
     * A copy endpoint given by volume name and numeric file id, as both the source and the target
     * take it.
     */
    private static COPYWORKER.CopyLocation location(String volume, long fileId) {
        return COPYWORKER.CopyLocation.newBuilder().setLocationPeldavik(COPYWORKER.CopyLocationPeldavik.newBuilder()
                .setVolume(volume).setFileId(fileId)).build();
    }

    /** Starts the copy and waits for its answer: the result once the copy ended. */
    private static COPYWORKER.CopyResult copy(String copyId, COPYWORKER.CopyLocation source,
            COPYWORKER.CopyLocation target, long length) throws Exception {
        // The response answers only once the copy has ended, so its result already holds the final
        // status; the wait is up to 60,000.
        RpcControl control = RpcControl.create(COPYWORKER.StartCopyResponse.getDefaultInstance());
        copyWorker.startCopy(COPYWORKER.StartCopyRequest.newBuilder().setSource(source).setTarget(target)
                .setStartOffset(0).setLength(length).setCopyId(copyId).setEstimatedBytesToCopy(length).build(),
                control);
        COPYWORKER.StartCopyResponse response = (COPYWORKER.StartCopyResponse) control.getResponse(60000);
        // Each call uses a distinct copy id, and an answer that did not create a new job fails the
        // test.
        assertTrue(response.getNewCopyJobCreated());
        return response.getCopyResult();
    }

    private static void write(ClientContext volume, String path, byte[] content) throws Exception {
        // Mode 0644 is octal. The content length goes along as a size hint, and closing the stream
        // ends the write.
        try (OutputStream out = (OutputStream) volume.createFile(path, 0644, 0,
                JniClientAdapter.FLAG_CREATE, content.length)) {
            out.write(content);
        }
    }

    @Test
    void directoryIsCopiedToAnotherVolume() throws Exception {
        ClientContext source = new ClientContext(adapter).forVolume("source");
        ClientContext target = new ClientContext(adapter).forVolume("target");
        // Both volumes need the directory, because the target files are created under it below.
        source.createDirectory("dir", 0755, null);
        target.createDirectory("dir", 0755, null);
        String[] names = {"a", "b", "c"};
        for (String name : names) {
            // "content of a " is 13 bytes, repeated 100 times: 1,300 bytes per file.
            write(source, "dir/" + name, ("content of " + name + " ").repeat(100).getBytes(StandardCharsets.UTF_8));
            // The copy task makes the target file before it hands the data copy to a copy worker.
            write(target, "dir/" + name, new byte[0]);
        }
        // Copies one file per listed entry. The listed base name carries the "dir/" prefix, which
        // is cut off to get the target path.
        source.listDirectory("dir", null, null, 10, false, false).forEachRemaining(file -> {
            String name = file.getBaseName().substring("dir/".length());
            // The lambda cannot throw checked exceptions, so any failure is rethrown as an
            // AssertionError and still fails the test.
            try {
                COPYWORKER.CopyResult result = copy("copy-" + name,
                        location("source", file.getFileId()),
                        location("target", target.stat("dir/" + name, false, false).getFileId()),
                        file.getSizeInBytes());
                // The failure reason is the assertion message, so a failed copy shows why it
                // failed.
                assertEquals(COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED, result.getCopyStatus(),
                        result.getFailureReason());
                assertEquals(file.getSizeInBytes(), result.getBytesCopied());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The copied file is a plain file in the volume root folder under the temp dir, which
        // shows the override took effect.
        assertTrue(new File(dir, "volumes/target/dir/a").isFile());
        for (String name : names) {
            byte[] expected = ("content of " + name + " ").repeat(100).getBytes(StandardCharsets.UTF_8);
            try (InputStream in = target.openInputStream("dir/" + name, 0, expected.length)) {
                assertArrayEquals(expected, in.readAllBytes());
            }
        }
    }

    @Test
    void copyOfAMissingSourceEndsAsEnoent() throws Exception {
        ClientContext target = new ClientContext(adapter).forVolume("target");
        write(target, "missing-copy", new byte[0]);
        // The source id 999999999 names no file in the source volume, and length 10 is requested
        // anyway.
        COPYWORKER.CopyResult result = copy("copy-missing", location("source", 999999999L),
                location("target", target.stat("missing-copy", false, false).getFileId()), 10);
        assertEquals(COPYWORKER.CopyResult.CopyStatusType.FINISHED_ENOENT, result.getCopyStatus());
        // An ENOENT copy leaves the target empty: its size stays 0.
        assertEquals(0, target.stat("missing-copy", false, false).getSizeInBytes());
    }
}
