package com.peldavik.common.device;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The registry's view of the devices of one service: their states by device id, and the file
 * systems the registry wants unmounted, handed to the unmount listeners (the device inspector).
 */
public class DeviceRegistryClient {

    private final String serviceUuid;
    private final DIRREGISTRYServiceClient registryClient;
    private final ScheduledExecutorService executor;
    /**
     * Listeners may be added while requestUnmount iterates, which sees a snapshot of the list.
     */
    private final List<UnmountListener> unmountListeners = new CopyOnWriteArrayList<>();

    public DeviceRegistryClient(String serviceUuid, DIRREGISTRYServiceClient registryClient,
                                ScheduledExecutorService executor) {
        this.serviceUuid = serviceUuid;
        this.registryClient = registryClient;
        this.executor = executor;
    }

    public void addUnmountListener(UnmountListener listener) {
        unmountListeners.add(listener);
    }

    public DIRREGISTRYServiceClient getRegistryClient() {
        return registryClient;
    }

    /** The registry's state of each given device; a device the registry does not know is absent. */
    public Map<Long, DIRREGISTRY.StorageDeviceState> getDeviceStates(Collection<Long> deviceIds)
            throws IOException {
        Map<Long, DIRREGISTRY.StorageDeviceState> states = new HashMap<>();
        // An empty id list would ask for every device of the cluster.
        if (deviceIds.isEmpty()) {
            return states;
        }
        RpcControl control = RpcControl.create(DIRREGISTRY.GetStorageDevicesResponse.getDefaultInstance());
        registryClient.getStorageDevices(
                DIRREGISTRY.GetStorageDevicesRequest.newBuilder().addAllDeviceId(deviceIds).build(), control);
        DIRREGISTRY.GetStorageDevicesResponse response =
                (DIRREGISTRY.GetStorageDevicesResponse) control.getResponse();
        for (DIRREGISTRY.StorageDeviceState state : response.getDeviceList()) {
            // If the response lists a device id twice, the last state wins.
            states.put(state.getDeviceId(), state);
        }
        return states;
    }

    /** Hands the file system UUIDs the registry wants unmounted to the listeners, off the caller's thread. */
    void requestUnmount(List<String> fsUuids) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Registry requests unmounting of %s (service %s)", fsUuids, serviceUuid);
        for (UnmountListener listener : unmountListeners) {
            // Each listener gets its own executor task, so a slow or failing listener holds up
            // neither the caller nor the others. Every listener gets the same list object, so
            // neither side may change it.
            executor.execute(() -> listener.unmountDevices(fsUuids));
        }
    }
}
