package com.peldavik.f.repeats;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.StorageDeviceState;
import com.peldavik.systemstate.SystemState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the replicated services available when devices change their status: the registry's
 * replica set and every volume database must keep a majority of their replicas on available
 * devices. A status change that would take one of them below its majority is refused.
 */
public final class ServiceAvailability {

    /** Devices in these states serve no replica (as for content availability). */
    private static final Set<Status> UNAVAILABLE_STATUSES =
            Collections.unmodifiableSet(EnumSet.of(Status.DECOMMISSIONED, Status.OFFLINE, Status.REGENERATE));

    private ServiceAvailability() {
    }

    /**
     * Checks the devices' change to the new status, before it is made in the transaction.
     *
     * @throws ErrorResponseException if the change would leave the registry or a volume without
     *     a majority of available replicas
     */
    public static void updateStatus(CacheTransaction transaction, Status newStatus,
                                    Collection<StorageDeviceState> devices) throws ErrorResponseException {
        Collection<Long> deviceIds = new ArrayList<>();
        for (StorageDeviceState device : devices) {
            deviceIds.add(device.getDeviceId());
        }
        checkAvailability(transaction, newStatus, deviceIds);
    }

    /**
     * Checks whether the given devices may take the new status in the given state.
     *
     * @throws ErrorResponseException if the change would leave the registry or a volume without
     *     a majority of available replicas
     */
    public static void checkAvailability(SystemState state, Status newStatus, Collection deviceIds)
            throws ErrorResponseException {
        // Only a change into an unavailable status can cost a replica; any other status passes
        // unchecked.
        if (!UNAVAILABLE_STATUSES.contains(newStatus)) {
            return;
        }
        // Duplicate ids count once.
        Set<Long> changed = new HashSet<Long>(deviceIds);

        // For the registry every device id in the state counts as a replica; it is available only
        // while its registry content is usable.
        checkReplicas(state, "the registry", state.getDeviceIds(), ContentType.DIR_DEVICE, changed, newStatus);

        // The registry is checked first, then each volume on its own; the first that would drop
        // below its majority throws.
        for (AbstractVolume volume : state.getVolumes()) {
            checkReplicas(state, "volume " + volume.getName(), volume.getReplicaDeviceIds(),
                    ContentType.METADATA_DEVICE, changed, newStatus);
        }
    }

    private static void checkReplicas(SystemState state, String name, Collection replicaDeviceIds,
                                      ContentType contentType, Set<Long> changed, Status newStatus)
            throws ErrorResponseException {
        // With no replicas, or none of them changed, this change cannot lower availability.
        if (replicaDeviceIds.isEmpty() || Collections.disjoint(replicaDeviceIds, changed)) {
            return;
        }
        // E.g. 3 replicas need 2, 4 need 3, 5 need 3.
        int majority = replicaDeviceIds.size() / 2 + 1;
        // E.g. 5 replicas, 3 available, one of them changed: 3 before, 2 after, below the 3
        // needed, so refused.
        int availableBefore = 0;
        int availableAfter = 0;
        for (Long deviceId : (Collection<Long>) replicaDeviceIds) {
            if (isAvailable(state.getDevice(deviceId), contentType)) {
                availableBefore++;
                // A changed device counts before but not after; one unavailable already counts in
                // neither.
                if (!changed.contains(deviceId)) {
                    availableAfter++;
                }
            }
        }
        // A replica set that has lost its majority already is not made any less available.
        if (availableBefore >= majority && availableAfter < majority) {
            throw new ErrorResponseException(ErrorType.INVALID_ARGUMENTS,
                    "Setting devices %s to %s would leave %s with %d of %d replicas available (%d needed)",
                    changed, newStatus, name, availableAfter, replicaDeviceIds.size(), majority);
        }
    }

    private static boolean isAvailable(DeviceView device, ContentType contentType) {
        // A device missing from the state counts as unavailable.
        return device != null
                && !UNAVAILABLE_STATUSES.contains(device.getDeviceStatus())
                && device.isContentUsable(contentType);
    }
}
