package com.peldavik.data.replication4;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.data.StorageDevice;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chooses how a replica on a given device is reached: devices of this service through a local
 * {@link BackupServiceProxy}, all others through a {@link RemoteReplicaClient}.
 */
public class DataPolicy {
    private final ServiceClientFactory clientFactory;
    private final Map<DeviceTarget, BackupServiceEndpoint> localDevices = new ConcurrentHashMap<>();
    private final Map<DeviceTarget, BackupServiceEndpoint> remoteDevices = new ConcurrentHashMap<>();

    public DataPolicy(ServiceClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public void addDevice(StorageDevice device) {
        // Keyed by the device's config target; a later add for the same target replaces the proxy.
        localDevices.put(device.getConfig(), new BackupServiceProxy(device));
    }

    public void removeDevice(DeviceTarget target) {
        // Only local proxies are removed; a later lookup of this target gets a remote client.
        localDevices.remove(target);
    }

    /** The given source devices in order, for a load that tries them one after the other. */
    public Queue<DeviceTarget> devicesFor(Collection<DeviceTarget> targets) {
        return new ArrayDeque<>(targets);
    }

    public BackupServiceEndpoint getProxy(DeviceTarget target) {
        // A registered local device wins, even if a remote client for the target already exists.
        BackupServiceEndpoint local = localDevices.get(target);
        if (local != null) {
            return local;
        }
        // Remote clients are cached per target and never removed here.
        return remoteDevices.computeIfAbsent(target, t -> new RemoteReplicaClient(t,
                clientFactory.createReplicationClient(t), clientFactory.getRpcTargetResolver()));
    }
}
