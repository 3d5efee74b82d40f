/*
 * Asks the registry about volumes and storage devices on behalf of a running maintenance task.
 * checkVolumeDeleted and listDataDevices each build a request, wrap it in a task carrying the
 * owning task's run id, priority and operation tracker, and submit it to the chunk source; the
 * answer arrives in a callback object. processDeviceState filters one device state and, for a
 * device worth reporting, resolves its data-device target before DeviceInfoCallback takes over. A
 * filtered-out device still reports once, with null.
 */
package com.peldavik.registryclient;

import com.google.common.base.Strings;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.ChunkSource;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.GetStorageDevicesTask;
import com.peldavik.maintenancetasks.GetVolumesTask;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetResolver;
import com.peldavik.rpc.TargetType;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.common.ids.DeviceTarget;

public class StorageDeviceLookup {

    public StorageDeviceLookup(
            MaintenanceTask task,
            RegistryClientFactory registryClientFactory,
            TargetResolver targetResolver,
            ChunkSource chunkSource,
            MaintenanceTaskExecutor taskRunner) {
        // Taken once from the owning task, so every request this lookup issues is labelled and
        // prioritized like that task.
        this.taskName = task.getTaskRunId();
        this.taskPriority = task.getTaskDescriptor().getTaskPriority();
        this.operationTracker = task.getProgressTracker().getLongRunningOperations();
        this.registryClientFactory = registryClientFactory;
        this.targetResolver = targetResolver;
        this.taskScheduler = chunkSource;
        this.taskRunner = taskRunner;
    }

    public void checkVolumeDeleted(String volumeUuid,
            LocalStorageTarget localTarget, Callback callback) {
        DIRVOLUMES.GetVolumesRequest.Builder request = DIRVOLUMES.GetVolumesRequest.newBuilder();
        request.addUuid(volumeUuid);
        // Deleted volumes are requested as well, since VolumeDeletedCallback reads the deleted
        // flag of the single returned entry.
        request.setOBSOLETEIncludeDeleted(true);
        
        // The sequence number comes from the same chunk source that later takes the task; the
        // volumes client retries without limit, and the operation is tracked as IS_VOLUME_DELETED
        // with the volume uuid.
        GetVolumesTask volumesTask = new GetVolumesTask(taskName, taskScheduler.nextSequence(),
                taskPriority, request.build(),
                registryClientFactory.createVolumesClient(RetryBehavior.INFINITELY),
                taskRunner,
                localTarget,  new VolumeDeletedCallback(this, callback, volumeUuid),
                operationTracker.startOperation(RegistryOperation.IS_VOLUME_DELETED.toString(),
                        volumeUuid, "registry:", ChannelFactory.REGISTRY_RPC_TARGET));

        taskScheduler.submit(volumesTask);
    }

    public void listDataDevices(LocalStorageTarget localTarget, Callback callback) {
        DIRREGISTRY.GetStorageDevicesRequest.Builder request =
                DIRREGISTRY.GetStorageDevicesRequest.newBuilder();
        // The registry is asked for data devices only, so no type filtering is done on the reply
        // here.
        request.setOnlyType(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);

        // Unlike the volume check, this uses the registry client with its default retry setting,
        // and the tracked operation gets a null id.
        GetStorageDevicesTask devicesTask = new GetStorageDevicesTask(taskName,
                taskScheduler.nextSequence(), taskPriority, request.build(),
                registryClientFactory.createClient(),
                taskRunner, localTarget, new DataDevicesCallback(this, callback),
                operationTracker.startOperation(RegistryOperation.GET_DATA_DEVICES.toString(),
                    null, "registry:", ChannelFactory.REGISTRY_RPC_TARGET));

        taskScheduler.submit(devicesTask);
    }

    void processDeviceState(final DIRREGISTRY.StorageDeviceState deviceState,
            final Callback deviceInfoCallback) {

        // A null result means skip; ResultAggregator.collect counts a null without storing it, so
        // the count stays correct. Example: a DECOMMISSIONED device gives onSuccess(null) and no
        // resolution.
        if (deviceState.getStatus() == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
            // Skip states that shouldn't be reported anyway
            deviceInfoCallback.onSuccess(null);
            return;
        }

        // Example: capacity 0, or capacity 500 with used bytes unset, is skipped; capacity 500
        // with used bytes set goes on to resolution.
        if (deviceState.getDynamicInformation().getCapacityBytes() <= 0
                || !deviceState.getDynamicInformation().hasUsedBytes()) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Skipping OSD with missing monitoring data %s",
                        deviceState.getDeviceId());
            }
            deviceInfoCallback.onSuccess(null);
            return;
        }

        // Always use the data device target. And find its canonical URI.
        DIRREGISTRY.StorageDeviceState.Content deviceContent =
                findContentByType(deviceState, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
        assert deviceContent != null;

        // The key pairs the device id with the DATA_DEVICE type; its prefixed name is the string
        // handed to the resolver.
        final DeviceTarget deviceKey = new DeviceTarget(deviceState.getDeviceId(),
                DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
        resolveTarget(deviceKey.getPrefixedName(),
                new DeviceInfoCallback(this, deviceInfoCallback,
                        deviceContent, deviceKey, deviceState));
    }

    private void resolveTarget(final String target,
            final Callback callback) {
        // Precondition, checked only with assertions enabled: the target is of registry type, or
        // its name is non-empty once the prefix is stripped.
        assert RpcTargets.hasTargetType(target, TargetType.REGISTRY)
            || !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target))
            : "Invalid target " + target;

        // The tracked wrapper records the lookup as RESOLVE_UUID under the target name, and
        // UuidResolveCallback turns the endpoints into an address list or null for the next
        // callback.
        targetResolver.resolve(target,
                operationTracker.startTrackedCallback(RegistryOperation.RESOLVE_UUID.toString(),
                        target, "registry:", ChannelFactory.REGISTRY_RPC_TARGET,
                        new UuidResolveCallback(this, callback, target)));
    }

    private static DIRREGISTRY.StorageDeviceState.Content findContentByType(DIRREGISTRY.StorageDeviceState deviceState,
            DIRTYPES.ServiceOrDeviceType contentType) {
        // The first matching entry wins; null is returned when no entry has the type.
        for (DIRREGISTRY.StorageDeviceState.Content content : deviceState.getContentList()) {
            if (content.getContentType() == contentType) {
                return content;
            }
        }
        return null;
    }

    final String taskName;

    private final int taskPriority;

    private final LongRunningOperationTracker operationTracker;

    private final RegistryClientFactory registryClientFactory;

    private final TargetResolver targetResolver;

    /**
     * Supplies sequence numbers and accepts submitted tasks; both registry requests pass through
     * it.
     */
    private final ChunkSource taskScheduler;

    final MaintenanceTaskExecutor taskRunner;
}
