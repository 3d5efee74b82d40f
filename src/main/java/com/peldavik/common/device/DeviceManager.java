package com.peldavik.common.device;

import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The local devices of one service: found by the device scanner, given a device id by the
 * registry, registered there as locations of this service. Listeners hear of devices added and
 * removed locally and of status changes the registry reports. The first scan runs at construction;
 * start() schedules the periodic checks.
 */
public class DeviceManager {

    private static final TimeConstant deregisterTimeout =
            new TimeConstant("deviceManager.deregisterTimeout", 3, TimeUnit.SECONDS);

    private final DeviceRegistryClient deviceRegistry;
    private final DeviceScanner scanner;
    private final DIRTYPES.ServiceOrDeviceType deviceType;
    private final DIRREGISTRYServiceClient registryClient;
    private final int checkIntervalMs;
    private final ScheduledExecutorService executor;

    /**
     * Copy-on-write, so removeListener needs no lock and notification loops tolerate concurrent
     * adds and removes.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch initialized = new CountDownLatch(1);

    /** Devices in use, by their directory. */
    private final Map<File, HardwareDevice> devices = new HashMap<>();
    /** Last known registry status by device id. */
    private final Map<Long, DIRDATAMODEL.StorageDevice.Status> statuses = new HashMap<>();
    /** File systems already handed to the unmount listeners. */
    private final Set<String> unmountRequested = new HashSet<>();

    public DeviceManager(DeviceRegistryClient deviceRegistry, DeviceScanner scanner,
                         DIRTYPES.ServiceOrDeviceType deviceType, DIRREGISTRYServiceClient registryClient,
                         int checkIntervalMs, ScheduledExecutorService executor) {
        this.deviceRegistry = deviceRegistry;
        this.scanner = scanner;
        this.deviceType = deviceType;
        this.registryClient = registryClient;
        this.checkIntervalMs = checkIntervalMs;
        this.executor = executor;
        executor.execute(() -> {
            try {
                scanDevices(false);
            } finally {
                // Counted down in finally, so waitUntilInitialized returns even if the first scan
                // throws.
                initialized.countDown();
            }
        });
    }

    public void start() {
        // A fixed delay with no initial wait: checks start at once and never overlap, each
        // following the end of the previous one.
        executor.scheduleWithFixedDelay(this::checkDevices, 0, checkIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    /** Waits for the first scan. */
    public void waitUntilInitialized() throws InterruptedException {
        initialized.await();
    }

    public DIRREGISTRYServiceClient getRegistryClient() {
        return registryClient;
    }

    /**
     * Adds the listener and tells it of the devices already in use. The devices are scanned again
     * first: a device set up since the first scan (the registry's bootstrap device) is taken up.
     */
    public synchronized void addListener(DeviceEventListener listener) {
        // Runs on the caller's thread without the registry, so new devices lacking an id are still
        // left to the periodic checks.
        scanDevices(false);
        // The listener is added and then replayed under the lock; every notification happens in
        // synchronized methods, so no event is missed or doubled between the replay and later
        // events.
        listeners.add(listener);
        for (HardwareDevice device : devices.values()) {
            listener.onDeviceAdded(device, statuses.get(device.getDeviceId()));
        }
    }

    public void removeListener(DeviceEventListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isDeviceKnown(long deviceId) {
        return statuses.containsKey(deviceId);
    }

    /** The directory of the local device with the given id, or null if there is none. */
    public synchronized File getDeviceDirectory(long deviceId) {
        HardwareDevice device = getDevice(deviceId);
        return device == null ? null : device.getDirectory();
    }

    /** The local device with the given id, or null if there is none. */
    public synchronized HardwareDevice getDevice(long deviceId) {
        for (HardwareDevice device : devices.values()) {
            if (device.hasDeviceId() && device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Fetches the registry status of the given devices (all local ones if empty) now, on the device
     * manager's thread; listeners hear of changes before this returns.
     */
    public void refreshDevices(List<Long> deviceIds) throws IOException, InterruptedException {
        try {
            // Run on the executor so the refresh is serialized with the periodic checks; called
            // from a task of a single-thread executor, get() would wait on itself.
            executor.submit(() -> {
                refreshStatus(deviceIds);
                return null;
            }).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                // An IOException from the registry is rethrown as is; any other cause is wrapped.
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        }
    }

    /** Registers the device at the registry as a location of the service. */
    public void registerDevice(HardwareDevice device, ServerContext serviceUuid, String serviceName,
                               boolean deregisterOtherLocations) throws IOException {
        DIRREGISTRY.RegisterLocationRequest.Builder request = DIRREGISTRY.RegisterLocationRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setType(deviceType)
                .setServiceUuid(serviceUuid.toString())
                .setServiceName(serviceName)
                .setMountPath(device.getDirectory().getAbsolutePath())
                .setDeviceLocation(device.getBusId())
                .setDetectedDiskType(device.getHardwareType())
                .setDeviceCapacity(device.getDeviceCapacity())
                .setDeregisterAllOtherDeviceLocations(deregisterOtherLocations);
        // Optional fields are set only when non-null, since protobuf builder setters reject null.
        setDeviceFields(device, request);
        String clusterUuid = ClusterInfo.findClusterUuid();
        // The cluster uuid is sent only when one is known locally.
        if (clusterUuid != null) {
            request.setClusterUuid(clusterUuid);
        }
        RpcControl control = RpcControl.create(DIRREGISTRY.RegisterLocationResponse.getDefaultInstance());
        registryClient.registerLocation(request.build(), control);
        control.getResponse();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Registered device %d at %s", device.getDeviceId(), device.getDirectory());
    }

    /**
     * Tries each registry once and waits at most deregisterTimeout, as ServiceRegistrar.deregister
     * does, so that a service shutting down with the registry unreachable is not held up; a timeout
     * is thrown as the PBRPCException of the call.
     */
    public void deregisterDevice(long deviceId, ServerContext serviceUuid) throws IOException {
        RpcControl control = RpcControl.create(DIRREGISTRY.DeregisterLocationResponse.getDefaultInstance());
        control.setRetryOptions(RetryOptions.forBehavior(RetryOptions.RetryBehavior.ONCE_PER_TARGET));
        registryClient.deregisterLocation(DIRREGISTRY.DeregisterLocationRequest.newBuilder()
                .setDeviceId(deviceId).setServiceUuid(serviceUuid.toString()).build(), control);
        // The timeout bounds the wait, whether or not the registry is reachable.
        control.getResponse(deregisterTimeout.getInMs());
    }

    private void checkDevices() {
        // Scanning first means devices that are gone are not queried and new ones are included in
        // the refresh.
        scanDevices(true);
        try {
            // An empty list means all local devices.
            refreshStatus(new ArrayList<>());
        } catch (IOException e) {
            // Only IOException is caught; any other exception ends the periodic schedule, because
            // scheduleWithFixedDelay suppresses later runs once a task throws.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not fetch device states from the registry: %s", e);
        }
    }

    /**
     * Takes up new devices of this service's type and drops those that disappeared. The first scan
     * asks the registry nothing (the registry service scans before it serves): devices without an
     * id wait for the periodic checks, and statuses for the first of them.
     */
    private synchronized void scanDevices(boolean withRegistry) {
        Set<HardwareDevice> scanned;
        try {
            scanned = scanner.getScannedDevices();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Scanning devices failed: %s", e);
            // Returning before the removal loop means a failed scan drops no device.
            return;
        }
        Set<File> found = new HashSet<>();
        for (HardwareDevice device : scanned) {
            // A bootstrap device without id waits for the registry service to set it up.
            if (!device.getDeviceTypes().contains(deviceType) || device.needsDeviceId()) {
                continue;
            }
            // Recorded before the known-device check, so devices already in use are not taken for
            // gone.
            found.add(device.getDirectory());
            if (devices.containsKey(device.getDirectory())) {
                continue;
            }
            if (!device.hasDeviceId()) {
                if (!withRegistry) {
                    // The device stays out of the map, so the next check with the registry takes
                    // it up.
                    continue;
                }
                try {
                    assignDeviceId(device);
                } catch (IOException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "No device id for %s yet: %s", device.getDirectory(), e);
                    // Not added; the next check asks for an id again.
                    continue;
                }
            }
            addDevice(device, withRegistry);
        }
        // Iterates over a copy, because entries are removed inside the loop.
        for (HardwareDevice device : new ArrayList<>(devices.values())) {
            if (!found.contains(device.getDirectory())) {
                devices.remove(device.getDirectory());
                statuses.remove(device.getDeviceId());
                // Cleared so that a device that returns can be asked to unmount again.
                unmountRequested.remove(device.getFsUuid());
                Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d at %s is gone", device.getDeviceId(), device.getDirectory());
                for (DeviceEventListener listener : listeners) {
                    listener.onDeviceRemoved(device.getDeviceId());
                }
            }
        }
    }

    private void addDevice(HardwareDevice device, boolean withRegistry) {
        // Until the registry tells, a device counts as offline; the first check corrects it.
        DIRDATAMODEL.StorageDevice.Status status = DIRDATAMODEL.StorageDevice.Status.OFFLINE;
        if (withRegistry) {
            try {
                DIRREGISTRY.StorageDeviceState state =
                        deviceRegistry.getDeviceStates(List.of(device.getDeviceId())).get(device.getDeviceId());
                if (state != null) {
                    status = state.getStatus();
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Status of device %d unknown, taken as %s: %s",
                        device.getDeviceId(), status, e);
            }
        }
        // The maps are updated before listeners are told, so a listener that calls getDevice on
        // this thread already finds the device.
        devices.put(device.getDirectory(), device);
        statuses.put(device.getDeviceId(), status);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d found at %s (%s)", device.getDeviceId(), device.getDirectory(), status);
        for (DeviceEventListener listener : listeners) {
            listener.onDeviceAdded(device, status);
        }
    }

    private void assignDeviceId(HardwareDevice device) throws IOException {
        DIRREGISTRY.AssignDeviceIdRequest.Builder request = DIRREGISTRY.AssignDeviceIdRequest.newBuilder()
                .addAllDeviceType(device.getDeviceTypes())
                .setDetectedHardwareType(device.getHardwareType());
        // Each field is set only when non-null, since protobuf builder setters reject null.
        if (device.getDeviceModel() != null) {
            request.setDeviceModel(device.getDeviceModel());
        }
        if (device.getDeviceSerialNumber() != null) {
            request.setDeviceSerialNumber(device.getDeviceSerialNumber());
        }
        if (device.getFsUuid() != null) {
            request.setFsUuid(device.getFsUuid());
        }
        if (device.getTags() != null) {
            DIRREGISTRY.DeviceTags.Builder tags = DIRREGISTRY.DeviceTags.newBuilder();
            device.getTags().forEach(tags::addTags);
            request.setDeviceTags(tags);
        }
        RpcControl control = RpcControl.create(DIRREGISTRY.AssignDeviceIdResponse.getDefaultInstance());
        registryClient.assignDeviceId(request.build(), control);
        DIRREGISTRY.AssignDeviceIdResponse response = (DIRREGISTRY.AssignDeviceIdResponse) control.getResponse();
        device.writeDeviceId(response.getDeviceId(), response.getClusterUuid());
        Logging.logMessage(Logging.LEVEL_INFO, this, "Device at %s got id %d", device.getDirectory(), response.getDeviceId());
    }

    /** Compares the registry status of the devices (all local ones if none given) with the last known. */
    private synchronized void refreshStatus(Collection<Long> deviceIds) throws IOException {
        Map<Long, HardwareDevice> local = new HashMap<>();
        for (HardwareDevice device : devices.values()) {
            if (deviceIds.isEmpty() || deviceIds.contains(device.getDeviceId())) {
                local.put(device.getDeviceId(), device);
            }
        }
        // Only local ids are queried; an id missing from the reply keeps its last known status.
        Map<Long, DIRREGISTRY.StorageDeviceState> states = deviceRegistry.getDeviceStates(local.keySet());
        List<String> unmount = new ArrayList<>();
        for (DIRREGISTRY.StorageDeviceState state : states.values()) {
            long deviceId = state.getDeviceId();
            // Listeners hear only of real changes; a status equal to the stored one is not
            // reported again.
            if (state.getStatus() != statuses.get(deviceId)) {
                statuses.put(deviceId, state.getStatus());
                for (DeviceEventListener listener : listeners) {
                    listener.onDeviceStatusChanged(deviceId, state.getStatus());
                }
            }
            String fsUuid = local.get(deviceId).getFsUuid();
            if (state.getMountState() == DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED
                    && fsUuid != null && unmountRequested.add(fsUuid)) {
                unmount.add(fsUuid);
            }
        }
        if (!unmount.isEmpty()) {
            // One batched call after all status notifications; if it throws, the file systems stay
            // marked and are not requested again until their device disappears.
            deviceRegistry.requestUnmount(unmount);
        }
    }

    private static void setDeviceFields(HardwareDevice device, DIRREGISTRY.RegisterLocationRequest.Builder request) {
        if (device.getDeviceModel() != null) {
            request.setDeviceModel(device.getDeviceModel());
        }
        if (device.getDeviceSerialNumber() != null) {
            request.setDeviceSerialNumber(device.getDeviceSerialNumber());
        }
        if (device.getFsUuid() != null) {
            request.setFsUuid(device.getFsUuid());
        }
    }
}
