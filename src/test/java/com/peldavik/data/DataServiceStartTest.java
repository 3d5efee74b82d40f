/*
 * Starts a registry and a data service in one process on free ports, with a single folder device,
 * and drives that device through the storage service client. The steps in start() run in a fixed
 * order: registry, constant overrides, RPC clients, the cluster setting that puts new devices
 * online, the device folder, and only then the service, which is polled until it lists the device.
 * Tests share static state (deviceId, the storage client, the capability factory) that request()
 * reads for every RPC. The stalled-executor test carries the highest @Order, so it runs after the
 * others, because it leaves the device marked defective.
 */
package com.peldavik.data;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static com.peldavik.metadata.TestMetadataCluster.serviceConfig;
import static com.peldavik.metadata.TestMetadataCluster.setSystemConfiguration;
import static com.peldavik.metadata.TestMetadataCluster.startClients;
import static com.peldavik.metadata.TestMetadataCluster.startPings;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.filecapability.CapabilityProviderImpl;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.concurrent.StalledThreadDetector;
import com.peldavik.foundation.concurrent.StatsSource;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemStateProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data service as DataService.main joins it, behind a registry with the test's licence source,
 * with a folder device under the temp dir: an object of a file is written to the device through the
 * storage service, read back, truncated shorter, longer and to nothing; a read of an object never
 * written finds no data. Last, an executor whose threads all stall gets the device reported to the
 * registry, which marks it defective.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataServiceStartTest {

    /**
     * Shared with request()'s on-disk format: each object holds 4 blocks, so OBJECT_SIZE is 16,384
     * bytes, and file sizes below count in these units.
     */
    private static final int BLOCK_SIZE = 4096;
    private static final int OBJECT_SIZE = 4 * BLOCK_SIZE;

    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static DataService2 service;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static ScheduledExecutorService secrets;
    private static STORAGESERVICEServiceClient storage;
    private static FileAccessCapabilityFactory capabilities;
    /**
     * Filled by start() from the service's only device and used as both the RPC target and the
     * replica set member.
     */
    private static long deviceId;

    @BeforeAll
    static void start() throws Exception {
        // The registry port is kept because clients and the service config must both reach the
        // registry on it; the other two ports are only passed to the registry.
        int registryPort = freePort();
        // One process holds both services: the registry's start sets the process-wide service type
        // and buffer pool.
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        // These overrides are set before the data service is built, and stop() clears them.
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "data.deviceCheckInterval", "1"));
        pings = startPings();
        clients = startClients(pings, registryPort);
        RegistryClientFactory registryClients = new RegistryClientFactory(clients.getDefaultChannelFactory());
        // The administrator's cluster setting: data devices the registry creates are online.
        setSystemConfiguration(registryClients, system -> system.toBuilder().setDeviceManagerConfig(
                system.getDeviceManagerConfig().toBuilder().setSetCreatedDataDevicesOnline(true)).build());

        // A folder device, as makedevice leaves one and the test device scanner finds it.
        File device = new File(dir, "data-devices/data1");
        // mkdirs returns false if the folder already exists, so the assertion also requires a
        // fresh temp dir.
        assertTrue(device.mkdirs());
        // Writes the setup file that marks the folder as a data device with the given uuid and
        // file system id.
        HardwareDevice.writeSetupFile(device, "data-1", "fs-data-1", DIRTYPES.ServiceOrDeviceType.DATA_DEVICE, false);
        ConfigSource src = serviceConfig(registryPort, "data-test", new File(dir, "data-devices"));
        DataServiceConfig config = new DataServiceConfig(src);
        assertTrue(config.checkConfig());
        service = new DataService2(config);
        service.start();
        // Polls for up to 300 × 100 ms = 30 s until the service lists the device. The loop ends
        // early as soon as the list is non-empty.
        for (int i = 0; i < 300 && service.listDeviceIds().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, service.listDeviceIds().size());
        // The list holds boxed ids, so the element is cast to Long before it is unboxed.
        deviceId = (Long) service.listDeviceIds().get(0);
        assertEquals(DIRDATAMODEL.StorageDevice.Status.ONLINE, service.getDeviceStatus(deviceId));

        // The client is addressed to the device, not to the service, so every call below lands on
        // this one device.
        storage = new ServiceClientFactory(clients.getDefaultChannelFactory())
                .createServiceClientForDevice(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));
        // A one-thread scheduler handed to the capability provider; stop() shuts it down first.
        secrets = Executors.newSingleThreadScheduledExecutor();
        capabilities = new FileAccessCapabilityFactory(new CapabilityProviderImpl(registryClients.createClient(),
                secrets), 60000);
    }

    @AfterAll
    static void stop() {
        // Each resource is released only if start() got far enough to create it, so a failed setup
        // does not add a NullPointerException. Release runs roughly in reverse order of creation.
        if (secrets != null) {
            secrets.shutdownNow();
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
        // Clears the process-wide overrides so later test classes start from the defaults.
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    /**
     * Every call carries a read-write capability for the file's global id, a one-device replica
     * set at version 1, and the V1 metadata-file format with this class's block and object sizes.
     */
    private static STORAGESERVICE.StorageServiceRequest.Builder request(String fileId) {
        // The global id is the part before '#': "volume-1:7#0" gives "volume-1:7". An id without
        // '#' makes indexOf return -1, and substring then throws.
        String globalId = fileId.substring(0, fileId.indexOf('#'));
        return STORAGESERVICE.StorageServiceRequest.newBuilder()
                .setStorageFileId(fileId)
                .setDeviceId(deviceId)
                .setAccessCapability(capabilities.createReadWrite(ByteString.copyFromUtf8(globalId),
                        List.of(Long.toString(deviceId)), 1, false))
                .setReplicaSet(FILEDATAMODEL.ReplicaSet.newBuilder().addDeviceId(deviceId).setVersion(1))
                .setOnDiskFormat(FILEDATAMODEL.OnDiskFormat.newBuilder()
                        .setPersistentFormat(FILEDATAMODEL.PersistentFormat.V1_METADATA_FILE)
                        .setBlockSizeBytes(BLOCK_SIZE).setObjectSizeBytes(OBJECT_SIZE)
                        .setCrcMethod(FILEDATAMODEL.OnDiskFormat.CrcMethod.CRC_32_ISCSI));
    }

    /**
     * Short form used by the tests: reads length bytes of one object without an expected file
     * size.
     */
    private static byte[] read(String fileId, long object, int length) {
        return read(fileId, STORAGESERVICE.ReadRequest.newBuilder().setObjectNumber(object).setBytesToRead(length));
    }

    /**
     * Every read starts at offset 0 of the object and asks the device to verify the block
     * checksums.
     */
    private static byte[] read(String fileId, STORAGESERVICE.ReadRequest.Builder read) {
        RpcControl control = RpcControl.create(STORAGESERVICE.StorageServiceResponse.getDefaultInstance());
        storage.read(request(fileId).setReadRequest(read.setOffsetInObject(0).setVerifyCrc(true)).build(),
                control);
        RpcResponse response = control.awaitResponse(30000);
        ReusableBuffer data = response.getResponseBuffer();
        // A response with no data buffer is returned as an empty array, which the no-data tests
        // check by length.
        if (data == null) {
            return new byte[0];
        }
        // duplicate() copies out the bytes without moving the pooled buffer's position. After
        // BufferPool.free the buffer must not be touched again.
        ByteBuffer bytes = data.getBuffer().duplicate();
        byte[] result = new byte[bytes.remaining()];
        bytes.get(result);
        BufferPool.free(data);
        return result;
    }

    @Test
    void objectWrittenIsReadBackAndTruncated() throws Exception {
        String fileId = "volume-1:7#0";
        byte[] data = new byte[2 * BLOCK_SIZE];
        new Random(1).nextBytes(data);
        // Object 1, not 0, so the file size after the write counts one full object before it.
        STORAGESERVICE.WriteRequest.Builder write = STORAGESERVICE.WriteRequest.newBuilder().setObjectNumber(1);
        for (int block = 0; block < 2; block++) {
            // Each block's CRC is computed over its own 4,096-byte slice of data, block 0 at
            // offset 0 and block 1 at offset 4,096.
            write.addBlockMetadata(STORAGESERVICE.BlockMetadata.newBuilder().setBlockNumber(block)
                    .setCrc(NativeCrc.a(block, BLOCK_SIZE, BLOCK_SIZE, ByteBuffer.wrap(data))));
        }
        RpcControl control = RpcControl.create(STORAGESERVICE.StorageServiceResponse.getDefaultInstance());
        storage.write(request(fileId).setInitialRpcAfterCreation(true).setWriteRequest(write).build(), control,
                List.of(ReusableBuffer.wrap(data)));
        STORAGESERVICE.StorageServiceResponse written =
                (STORAGESERVICE.StorageServiceResponse) control.getResponse(30000);
        // Object 0 counts in full and object 1 holds 8,192 bytes: 16,384 + 8,192 = 24,576.
        assertEquals(OBJECT_SIZE + data.length, written.getFileSizeUpdate().getSizeInBytes());

        // The read expects the file size the write answered, as the primary holds it.
        assertArrayEquals(data, read(fileId, STORAGESERVICE.ReadRequest.newBuilder().setObjectNumber(1)
                .setBytesToRead(data.length).setExpectedFilesize(written.getFileSizeUpdate())));

        // Shrinking keeps the object's first block, extending fills it with zeros, then the file
        // is cut to nothing.
        assertEquals(OBJECT_SIZE + BLOCK_SIZE, truncate(fileId, OBJECT_SIZE + BLOCK_SIZE, 1));
        // The truncate to 20,480 leaves object 1 with 4,096 bytes, exactly its first block.
        byte[] kept = Arrays.copyOf(data, BLOCK_SIZE);
        // The read asks for 8,192 bytes but gets only the 4,096 that still exist before the end of
        // file.
        assertArrayEquals(kept, read(fileId, 1, data.length));
        // Growing to 3 × 16,384 = 49,152 bytes. The epoch rises with each truncate of the file: 1,
        // 2, then 3.
        assertEquals(3 * OBJECT_SIZE, truncate(fileId, 3 * OBJECT_SIZE, 2));
        // Object 1 now reads in full: the kept first block followed by 12,288 zero bytes.
        assertArrayEquals(Arrays.copyOf(kept, OBJECT_SIZE), read(fileId, 1, OBJECT_SIZE));
        assertEquals(0, truncate(fileId, 0, 3));
        // After the cut to size 0, a read of object 1 returns no data at all.
        assertEquals(0, read(fileId, 1, data.length).length);
    }

    /**
     * Returns the file size that the device reports in its answer, which the test compares with
     * the size it asked for.
     */
    private static long truncate(String fileId, long size, long epoch) throws Exception {
        RpcControl control = RpcControl.create(STORAGESERVICE.StorageServiceResponse.getDefaultInstance());
        storage.truncate(request(fileId).setTruncateRequest(STORAGESERVICE.TruncateRequest.newBuilder()
                .setNewFileSize(size).setTruncateEpoch(epoch)).build(), control);
        return ((STORAGESERVICE.StorageServiceResponse) control.getResponse(30000)).getFileSizeUpdate()
                .getSizeInBytes();
    }

    @Test
    void objectNeverWrittenReadsEmpty() {
        // Object 0 of a file that was never written comes back with no buffer, so read() yields an
        // empty array.
        assertEquals(0, read("volume-1:8#0", 0, BLOCK_SIZE).length);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stalledExecutorReportsDeviceDefective() throws Exception {
        RequestStats stats = new RequestStats();
        stats.statsName = "test-executor";
        // The stats report carries only a name and the closed flag, and the source below gives no
        // pool stats.
        stats.closed = true;
        StatsSource stalled = new StatsSource() {
            @Override
            public RequestStats getRequestStats() {
                return stats;
            }

            @Override
            public PoolStats getPoolStats() {
                return null;
            }
        };
        // Registers the stalled source under the executor's name. It is unregistered in finally,
        // so the detector drops it even if the check throws.
        StalledThreadDetector.register("test-executor", stalled);
        try {
            // A single synchronous run of the checker over this service; the registry's state is
            // read right after it.
            new StalledWorkerChecker(service).run();
        } finally {
            StalledThreadDetector.unregister("test-executor", stalled);
        }
        // The try-with-resources closes the system-state transaction after the health is read.
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            DIRDATAMODEL.StorageDevice.DeviceHealth health = tx.getDeviceState(deviceId).getDeviceHealth();
            assertEquals(DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE, health.getHealthStatus());
            // The error report names the device in the form storage_device:<id>.
            assertTrue(health.getErrorReport().contains("All worker threads of storage_device:" + deviceId + " stalled"));
        }
    }
}
