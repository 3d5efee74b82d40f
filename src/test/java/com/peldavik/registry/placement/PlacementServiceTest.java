/*
 * Builds a four-device directory in memory and a ClusterContext that answers every lookup from it,
 * then asks a PlacementService for metadata replica sets of one volume with the MACHINE failure
 * domain. One test expects two replicas on the least-used usable device of each of two distinct
 * hosts. The other expects a request for three replicas, more than there are hosts with usable
 * devices, to fail with NOT_ENOUGH_RESOURCES.
 */
package com.peldavik.registry.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.DeviceInfoBuilder;
import com.peldavik.common.device.DeviceSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class PlacementServiceTest {

    /**
     * Bytes in one gibibyte; device() multiplies each used size by it, so 100 becomes 100 * 2^30
     * bytes.
     */
    private static final long GB = 1024L * 1024 * 1024;

    /** Devices 1 and 2 share host-a, 3 is on host-b, 4 on host-c is unavailable. */
    private final DeviceDirectory directory = new DeviceDirectory(new TreeMap<Long, DeviceInfo>(
            Map.of(1L, device("host-a", 1, 100).build(),
                    2L, device("host-a", 2, 200).build(),
                    3L, device("host-b", 3, 400).build(),
                    4L, device("host-c", 4, 0).setAvailable(false).build())),
            ClusterContext.unknownDeviceFactory(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));

    /**
     * Each method reads the single directory field, so the service sees the same four devices on
     * every call; getDeviceSet wraps a fresh copy of the device list on each call.
     */
    private final ClusterContext cluster = new ClusterContext() {
        @Override
        public DeviceDirectory getDeviceDirectory() {
            return directory;
        }

        @Override
        public DeviceInfo getDevice(long deviceId) {
            return directory.getDevice(deviceId);
        }

        @Override
        public Collection<DeviceInfo> getDevices() {
            return directory.getDevices();
        }

        @Override
        public DeviceSet getDeviceSet() {
            return new DeviceSet(new ArrayList<>(directory.getDevices()), directory);
        }

        // Returns at once for any minimum sequence number, so the in-memory directory is always
        // treated as current.
        @Override
        public void checkUpToDate(DIRTYPES.DatabaseSequenceNumber minimum) {
        }
    };

    /**
     * The context above is the only source of devices; the status page is new and the third
     * argument is null.
     */
    private final PlacementService service =
            new PlacementService(cluster, new PlacementStatusPage(), null);

    private static DeviceInfoBuilder device(String host, long deviceId, long usedGb) {
        return DeviceInfoBuilder.createDevice(host, deviceId).setUsedBytes(usedGb * GB);
    }

    /**
     * Only the replication factor varies between tests; every other volume argument is fixed.
     */
    private static VolumePlacement volume(int replicationFactor) {
        return VolumePlacement.create("uuid-1", "volume-1", replicationFactor, new ArrayList<>(),
                0L, List.of(), List.of(), GLOBALCONFIGURATION.FailureDomainType.MACHINE, GB, false);
    }

    @Test
    void replicasGoToTheLeastUsedUsableDevicesOnDistinctMachines() throws Exception {
        // Trace: host-a holds devices 1 (100 GB used) and 2 (200 GB), host-b holds 3 (400 GB), and
        // 4 on host-c is unavailable. Distinct machines leave 1 for host-a and 3 for host-b, so 2
        // is skipped although it is less used than 3.
        Collection<Long> replicas = service.createMetadataReplicaSet(List.of(), volume(2));

        // Compared as sets, so the order in which the replicas are returned does not matter.
        assertEquals(java.util.Set.of(1L, 3L), new java.util.HashSet<>(replicas));
    }

    @Test
    void tooFewUsableMachinesAreRefused() {
        // Only host-a and host-b have usable devices: no third machine for a third replica.
        ErrorResponseException error = assertThrows(ErrorResponseException.class,
                () -> service.createMetadataReplicaSet(List.of(), volume(3)));

        // The error type tells the missing third machine apart from other failures of the call.
        assertEquals(RPC.ErrorType.NOT_ENOUGH_RESOURCES, error.getErrorType());
    }
}
