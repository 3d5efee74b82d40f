/*
 * Sends scrub maintenance RPCs to the devices of a file's replica sets and gathers their replies.
 * Each public operation builds a request and looks each device up in the cluster's device
 * directory. Devices that are regenerating or decommissioned are skipped; every other device gets
 * one task, submitted to the ChunkSource dispatcher with a fresh sequence number and a tracked
 * operation. Per-device callbacks feed a collector that is sized before anything is submitted and
 * that calls the caller's Callback once every device has answered or been skipped. The WithLimit
 * variants pass an attempt limit down to the tasks, and the others pass null.
 */
package com.peldavik.f.scrub;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.google.common.collect.Sets;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.ChunkSource;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.CheckObjectTask;
import com.peldavik.maintenancetasks.GetFileMetadataTask;
import com.peldavik.maintenancetasks.RepairObjectTask;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.STORAGESERVICE.ResetFileRequest;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.CheckObjectRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.DeleteReplicaRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetFileMetadataRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.RepairObjectRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Scrub operations on specific objects belonging to a replica set.
 * Allows collecting responses from all replicas of the set and
 * continues when all responses are there.
 */
public class ReplicaSetOperations {
    /**
     * Reported by ResetFileCallback when the first recorded error is ReplicaResultCollector's own
     * inaccessible sentinel. The collector records that sentinel for skipped devices and for
     * RPC_TARGET_DOES_NOT_EXIST replies.
     */
    public static final IOException inaccessibleError = new IOException("All devices in the replica set are inaccessible [mode = {REGENERATE|DECOMMISSIONED}].");

    /**
     * Starts one tracked operation per submitted task, keyed by operation type name, global file
     * id and the device's prefixed name.
     */
    private final LongRunningOperationTracker requestIdFactory;
    private final ServiceClientFactory clientFactory;
    private final ClusterContext deviceRegistry;
    /**
     * Supplies the sequence number of each task and runs every task passed to submit.
     */
    private final ChunkSource rpcDispatcher;
    /**
     * Request owner id stamped on every task; the task-based constructor fills it with the task
     * run id.
     */
    private final String clientId;
    private final int taskPriority;
    private final FileAccessCapabilityFactory authContext;
    private final MaintenanceTaskExecutor taskContext;
    
    /**
     * Takes the client id, the priority and the tracker of long-running operations from the
     * running maintenance task, then delegates to the full constructor.
     */
    public ReplicaSetOperations(MaintenanceTask task, 
                                ServiceClientFactory clientFactory,
                                ClusterContext deviceRegistry, 
                                FileAccessCapabilityFactory authContext,
                                ChunkSource rpcDispatcher,
                                MaintenanceTaskExecutor taskContext) {
        this(task.getTaskRunId(), task.getTaskDescriptor().getTaskPriority(), task.getProgressTracker().getLongRunningOperations(), clientFactory,
             deviceRegistry, authContext, rpcDispatcher, taskContext);
    }
    
    public ReplicaSetOperations(String clientId, 
                                int taskPriority,
                                LongRunningOperationTracker requestIdFactory,
                                ServiceClientFactory clientFactory,
                                ClusterContext deviceRegistry, 
                                FileAccessCapabilityFactory authContext,
                                ChunkSource rpcDispatcher,
                                MaintenanceTaskExecutor taskContext) {
        this.clientId = clientId;
        this.taskPriority = taskPriority;
        this.requestIdFactory = requestIdFactory;
        this.clientFactory = clientFactory;
        this.deviceRegistry = deviceRegistry;
        this.authContext = authContext;
        this.rpcDispatcher = rpcDispatcher;
        this.taskContext = taskContext;
    }

    /**
     * Asks every device of the replica set for the file's stored metadata. The aggregator is sized
     * to the full device count, so skipped devices still count toward completion; a set of 3 with
     * one decommissioned device yields 2 RPCs and 1 skip.
     */
    public void fetchFileMetadata(FileStripe stripe, 
                                  FILEDATAMODEL.ReplicaSet replicaSet,
                                  LocalStorageTarget target,
                                  Callback cb) {

        // One builder is shared across devices: setDeviceId overwrites the device field, and
        // build() then produces a separate message for each task.
        STORAGESERVICEMANAGEMENT.GetFileMetadataRequest.Builder request = 
            STORAGESERVICEMANAGEMENT.GetFileMetadataRequest.newBuilder().
            setStorageFileId(stripe.getStorageFileId()).
            setPersistentFormat(stripe.getPersistentFormat());

        MetadataAggregator aggregator = new MetadataAggregator(replicaSet.getDeviceIdCount(),
                                                               cb);

        DeviceDirectory devices = deviceRegistry.getDeviceDirectory();
        for (long deviceId : replicaSet.getDeviceIdList()) {
            DeviceInfo device = devices.getDevice(deviceId);
            // A regenerating or decommissioned device gets no RPC; recordSkipped stands in for its
            // reply so the aggregator's count still reaches its end.
            if (device.isRegeneratingOrDecommissioned()) {
                aggregator.recordSkipped();
                continue;
            }
            // The tracked operation is started while the task is built, so it exists for every
            // device that gets a task, before submit.
            GetFileMetadataTask task = 
                new GetFileMetadataTask(clientId,
                                        rpcDispatcher.nextSequence(), 
                                        taskPriority,
                                        device, 
                                        request.setDeviceId(deviceId).build(), 
                                        clientFactory.createManagementClient(device.getDeviceKey()), 
                                        taskContext,
                                        target,
                                        new FileMetadataCallback(this, aggregator), 
                                        requestIdFactory.startOperation(OperationType.GET_STORAGE_FILE_METADATA.toString(),
                                                                        stripe.getGlobalFileId(),
                                                                        device.getDeviceKey().getPrefixedName()));
            rpcDispatcher.submit(task);
        }
    }

    /**
     * Checks one object on every replica. The ScrubResponseHandler gets exactly one reply or one
     * unverified mark per device in the set, which matches the count it was built with.
     */
    public void checkObject(FILEDATAMODEL.FileStorageDescriptor descriptor,
                            FileStripe stripe,
                            FILEDATAMODEL.ReplicaSet replicaSet,
                            long objectNumber,
                            LocalStorageTarget target,
                            Callback cb) {

        STORAGESERVICEMANAGEMENT.CheckObjectRequest.Builder request = 
            STORAGESERVICEMANAGEMENT.CheckObjectRequest.newBuilder().
            setObjectNumber(objectNumber).
            setStorageFileId(stripe.getStorageFileId()).
            setOnDiskFormat(stripe.getSegmentOnDiskFormat(descriptor));

        ScrubResponseHandler collector = 
            new ScrubResponseHandler(replicaSet.getDeviceIdCount(), cb);

        DeviceDirectory devices = deviceRegistry.getDeviceDirectory();
        for (long deviceId : replicaSet.getDeviceIdList()) {
            DeviceInfo device = devices.getDevice(deviceId);
            if (device.isRegeneratingOrDecommissioned()) {
                // Unlike the metadata path, a skipped device is reported by key, so the handler
                // knows which replica went unchecked.
                collector.recordUnverified(device.getDeviceKey());
                continue;
            }
            CheckObjectTask task =
                new CheckObjectTask(clientId,
                                    rpcDispatcher.nextSequence(), 
                                    taskPriority,
                                    device, 
                                    request.setDeviceId(device.getDeviceKey().getDeviceId()).build(), 
                                    clientFactory.createManagementClient(device.getDeviceKey()), 
                                    taskContext, 
                                    target,
                                    new CheckObjectCallback(this, collector, device), 
                                    requestIdFactory.startOperation(OperationType.CHECK_OBJECT.toString(),
                                                                    stripe.getGlobalFileId(),
                                                                    device.getDeviceKey().getPrefixedName()));
            rpcDispatcher.submit(task);
        }
    }
    
    /**
     * Repairs one object on only the listed devices, so the collector is sized by devicesToRepair
     * and not by the replica set; repairing 2 of 3 replicas waits for 2 results. The full replica
     * set still travels in every request.
     */
    public void repairObject(FILEDATAMODEL.FileStorageDescriptor descriptor,
                             FileStripe stripe,
                             FILEDATAMODEL.ReplicaSet replicaSet,
                             long objectNumber,
                             Collection<DeviceTarget> devicesToRepair,
                             long objectVersion, 
                             LocalStorageTarget target,
                             Callback cb) {

        // A positive object version is required; like the membership check below, this is enforced
        // only when assertions are enabled.
        assert objectVersion > 0;
        STORAGESERVICEMANAGEMENT.RepairObjectRequest.Builder request = 
            STORAGESERVICEMANAGEMENT.RepairObjectRequest.newBuilder().
            setStorageFileId(stripe.getStorageFileId()).
            setObjectVersion(objectVersion).
            setObjectNumber(objectNumber).
            setReplicaSet(replicaSet).
            setOnDiskFormat(stripe.getSegmentOnDiskFormat(descriptor));

        // An empty devicesToRepair makes the collector call cb at once with an empty result, and
        // the loop then submits nothing.
        ReplicaResultCollector collector = 
            new ReplicaResultCollector(devicesToRepair.size(), cb);

        DeviceDirectory devices = deviceRegistry.getDeviceDirectory();
        for (DeviceTarget device : devicesToRepair) {
            // Every device to repair must belong to the replica set; the repair client is created
            // directly from the DeviceTarget.
            assert replicaSet.getDeviceIdList().contains(device.getDeviceId()) : "Device to repair is not in the replica set.";
            DeviceInfo deviceInfo = devices.getDevice(device.getDeviceId());
            
            if (deviceInfo.isRegeneratingOrDecommissioned()) {
                // A skipped device is recorded as a failure carrying the collector's inaccessible
                // error, so the callback sees it in the result instead of losing it.
                collector.recordSkipped(device);
                continue;
            }
            
            RepairObjectTask task =
                new RepairObjectTask(clientId,
                                     rpcDispatcher.nextSequence(), 
                                     taskPriority,
                                     deviceInfo, 
                                     request.setDeviceId(device.getDeviceId()).build(), 
                                     clientFactory.createManagementClient(device), 
                                     taskContext, 
                                     target, 
                                     new RepairObjectCallback(this, collector, device), 
                                     requestIdFactory.startOperation(OperationType.REPAIR_OBJECT.toString(),
                                                                     stripe.getGlobalFileId(), 
                                                                     device.getPrefixedName()));
            rpcDispatcher.submit(task);
        }
    }

    /**
     * Resets the file on every device of the replica set, with no attempt limit.
     */
    public void resetFile(FILEDATAMODEL.FileStorageDescriptor descriptor,
                          FileStripe stripe,
                          FILEDATAMODEL.ReplicaSet replicaSet, 
                          LocalStorageTarget target,
                          Callback cb) {
        resetDevices(descriptor, stripe, replicaSet, replicaSet.getDeviceIdList(), target, cb);
    }

    /**
     * Same as resetDevicesWithLimit with a null attempt limit.
     */
    public void resetDevices(FILEDATAMODEL.FileStorageDescriptor descriptor,
                             FileStripe stripe,
                             FILEDATAMODEL.ReplicaSet replicaSet, 
                             Collection<Long> deviceIds,
                             LocalStorageTarget target,
                             Callback cb) {

        resetDevicesWithLimit(descriptor, stripe, replicaSet, deviceIds, target, null, cb);
    }

    /**
     * Resets the file on chosen devices of a replica set and reports each device's outcome through
     * a ReplicaResultCollector. deviceIds must be distinct members of the set. An empty collection
     * means the whole set: for a set of 3 with no ids given, the collector waits for 3 results.
     */
    public void resetDevicesWithLimit(FILEDATAMODEL.FileStorageDescriptor descriptor,
                                      FileStripe stripe,
                                      FILEDATAMODEL.ReplicaSet replicaSet,
                                      Collection<Long> deviceIds,
                                      LocalStorageTarget target,
                                      Integer maxAttempts,
                                      Callback cb) {
        // These checks run before the empty-collection substitution, and an empty collection
        // passes all three.
        assert replicaSet.getDeviceIdList().containsAll(deviceIds);
        assert new HashSet<Long>(deviceIds).size() == deviceIds.size();
        assert replicaSet.getDeviceIdCount() >= deviceIds.size();
        
        // Substituting here, before the collector is built, sizes it to the whole set; left empty,
        // the collector would be sized to zero and call cb immediately.
        if (deviceIds.isEmpty()) {
            deviceIds = replicaSet.getDeviceIdList();
        }
        
        ReplicaResultCollector collector =
                new ReplicaResultCollector(deviceIds.size(), cb);
        
        DeviceDirectory devices = deviceRegistry.getDeviceDirectory();
        for (long deviceId : deviceIds) {
            DeviceInfo device = devices.getDevice(deviceId);
            if (device.isRegeneratingOrDecommissioned()) {
                collector.recordSkipped(device.getDeviceKey());
                continue;
            }
            // A fresh builder is made for each device because the task receives the builder itself
            // rather than a built message.
            STORAGESERVICE.StorageServiceRequest.Builder request =
                    STORAGESERVICE.StorageServiceRequest.newBuilder()
                                         .setStorageFileId(stripe.getStorageFileId())
                                         .setReplicaSet(replicaSet)
                                         .setResetFileRequest(STORAGESERVICE.ResetFileRequest.getDefaultInstance())
                                         .setAccessCapability(descriptor.getAccessCapability())
                                         .setOnDiskFormat(stripe.getSegmentOnDiskFormat(descriptor))
                                         .setDeviceId(deviceId);
        
            // A null maxAttempts from resetDevices or resetFile reaches the task's retry options
            // unchanged.
            ResetFileTaskWithLimit task =
                new ResetFileTaskWithLimit(this,
                                  clientId,
                                  rpcDispatcher.nextSequence(), 
                                  taskPriority,
                                  device, 
                                  request, 
                                  clientFactory.createServiceClientForDevice(device.getDeviceKey()),
                                  authContext,
                                  taskContext, 
                                  target, 
                                  new ResetFileRpcCallback(this, collector, device), 
                                  requestIdFactory.startOperation(OperationType.RESET_FILE.toString(),
                                                                  stripe.getGlobalFileId(),
                                                                  device.getDeviceKey().getPrefixedName()),
                                  maxAttempts);
            rpcDispatcher.submit(task);
        }
    }

    /**
     * Same as the overload below with a null attempt limit.
     */
    public void deleteReplica(FileStripe stripe,
                              FILEDATAMODEL.ReplicaSet oldReplicaSet,
                              FILEDATAMODEL.ReplicaSet newReplicaSet,
                              LocalStorageTarget target,
                              boolean skipDraining,
                              Callback cb) {
        deleteReplica(stripe, oldReplicaSet, newReplicaSet, target, skipDraining, null, cb);
    }

    /**
     * Deletes the replica on the one device dropped when the replica set changed from
     * oldReplicaSet to newReplicaSet. The callback gets null on success, and also when that device
     * is not contacted at all.
     */
    public void deleteReplica(FileStripe stripe,
                              FILEDATAMODEL.ReplicaSet oldReplicaSet,
                              FILEDATAMODEL.ReplicaSet newReplicaSet,
                              LocalStorageTarget target,
                              boolean skipDraining,
                              Integer maxAttempts,
                              Callback cb) {
        // the removed device is the only one not in the new replica set
        Set<Long> removedDevices = 
            Sets.difference(new HashSet<Long>(oldReplicaSet.getDeviceIdList()),
                            new HashSet<Long>(newReplicaSet.getDeviceIdList()));
        // Exactly one device may differ; if none does and assertions are off, iterator().next()
        // throws NoSuchElementException.
        assert removedDevices.size() == 1;
        long deviceId = removedDevices.iterator().next();
        
        DeviceInfo device = deviceRegistry.getDeviceDirectory().getDevice(deviceId);
        // A regenerating or decommissioned device counts as done, and cb succeeds without any RPC.
        if (device.isRegeneratingOrDecommissioned()) {
            cb.onSuccess(null);
            return;
        }
        
        // With skipDraining set, a device in DRAIN status is likewise left alone and reported as
        // success.
        if (skipDraining && device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN) {
            cb.onSuccess(null);
            return;
        }
        
        STORAGESERVICEMANAGEMENT.DeleteReplicaRequest req = 
            STORAGESERVICEMANAGEMENT.DeleteReplicaRequest.newBuilder().
            setDeviceId(deviceId).
            setNewReplicaSet(newReplicaSet).
            setStorageFileId(stripe.getStorageFileId()).
            setPersistentFormat(stripe.getPersistentFormat()).
            build();
        // DeleteReplicaCallback reports straight to cb with no collector, because only this one
        // task is submitted.
        DeleteReplicaTaskWithLimit task = 
            new DeleteReplicaTaskWithLimit(this,
                                  clientId,
                                  rpcDispatcher.nextSequence(), 
                                  taskPriority,
                                  device, 
                                  req, 
                                  clientFactory.createManagementClient(device.getDeviceKey()), 
                                  taskContext,
                                  target,
                                  new DeleteReplicaCallback(this, cb), 
                                  requestIdFactory.startOperation(OperationType.DELETE_REPLICA.toString(),
                                                                  stripe.getGlobalFileId(),
                                                                  device.getDeviceKey().getPrefixedName()),
                                  maxAttempts);
        rpcDispatcher.submit(task);
    }

    /**
     * Same as deleteFileWithLimit with a null attempt limit.
     */
    public void deleteFile(FILEDATAMODEL.FileStorageDescriptor descriptor,
                           LocalStorageTarget target,
                           boolean skipDraining,
                           Callback cb) {
        deleteFileWithLimit(descriptor, target, skipDraining, null, cb);
    }

    /**
     * Deletes the file's storage objects on every device of every stripe. cb is called once, with
     * an OperationResult covering all of them.
     */
    public void deleteFileWithLimit(FILEDATAMODEL.FileStorageDescriptor descriptor,
                                    LocalStorageTarget target,
                                    boolean skipDraining,
                                    Integer maxAttempts,
                                    Callback cb) {
        // One builder is reused across stripes and devices; its stripe fields are overwritten at
        // the top of each stripe.
        STORAGESERVICE.StorageServiceRequest.Builder deleteFileRequest = 
            STORAGESERVICE.StorageServiceRequest.newBuilder().
            setAccessCapability(descriptor.getAccessCapability());

        // Lists stripes from index 0.
        Collection<FileStripe> stripes = FileStripe.listStripes(0L, descriptor);

        // The total must be known before the collector exists, since it calls cb as soon as its
        // pending count hits zero; 2 stripes of 3 devices give 6. A device that appears in two
        // stripes is counted, and sent a task, once per stripe.
        int devicesCount = 0;
        for (FileStripe s : stripes) {
            devicesCount += s.getStripeReplicaSet(descriptor.getFileLayout()).getDeviceIdCount();
        }

        // With no stripes or no devices the count is 0, and cb runs here inside the constructor.
        ReplicaResultCollector collector = 
            new ReplicaResultCollector(devicesCount, cb);
        
        DeviceDirectory devices = deviceRegistry.getDeviceDirectory();
        for (FileStripe s : stripes) {
            deleteFileRequest.setOnDiskFormat(s.getSegmentOnDiskFormat(descriptor));
            FILEDATAMODEL.ReplicaSet replicaSet = s.getStripeReplicaSet(descriptor.getFileLayout());
            deleteFileRequest.setReplicaSet(replicaSet);
            deleteFileRequest.setStorageFileId(s.getStorageFileId());
            for (long deviceId : replicaSet.getDeviceIdList()) {
                DeviceInfo device = devices.getDevice(deviceId);
                // Skipped devices, whether regenerating, decommissioned or draining under
                // skipDraining, are recorded as failures with the collector's inaccessible error;
                // deleteReplica instead reports a skip as success.
                if (device.isRegeneratingOrDecommissioned()) {
                    collector.recordSkipped(device.getDeviceKey());
                    continue;
                }
                
                if (skipDraining && device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN) {
                    collector.recordSkipped(device.getDeviceKey());
                    continue;
                }
            
                // clone() gives each task its own builder; without it, every task would share the
                // one builder and see the device id and stripe fields set by later iterations.
                DeleteFileTaskWithLimit task = 
                    new DeleteFileTaskWithLimit(this,
                                       clientId,
                                       rpcDispatcher.nextSequence(), 
                                       taskPriority,
                                       device, 
                                       deleteFileRequest.setDeviceId(deviceId).clone(), 
                                       clientFactory.createServiceClientForDevice(device.getDeviceKey()),
                                       authContext,
                                       taskContext, 
                                       target, 
                                       new DeleteFileCallback(this, collector, device), 
                                       requestIdFactory.startOperation(OperationType.DELETE_FILE.toString(),
                                                                       s.getGlobalFileId(),
                                                                       device.getDeviceKey().getPrefixedName()),
                                       maxAttempts);
                rpcDispatcher.submit(task);
            }
        }
    }

    /**
     * Same as resetObjectWithLimit with a null attempt limit.
     */
    public void resetObject(FILEDATAMODEL.FileStorageDescriptor descriptor,
                            FileStripe stripe,
                            long objectNumber,
                            LocalStorageTarget target,
                            Callback cb) {
        resetObjectWithLimit(descriptor, stripe, objectNumber, target, null, cb);
    }

    /**
     * Delegates to resetDevicesWithLimit on the stripe's replica set for the file layout. cb is
     * wrapped in ResetFileCallback, so the caller gets null on success or a single IOException
     * rather than an OperationResult.
     */
    public void resetObjectWithLimit(FILEDATAMODEL.FileStorageDescriptor descriptor,
                                     FileStripe stripe,
                                     long objectNumber,
                                     LocalStorageTarget target,
                                     Integer maxAttempts,
                                     Callback cb) {
        resetDevicesWithLimit(descriptor, stripe, stripe.getStripeReplicaSet(descriptor.getFileLayout()), Collections.singletonList(objectNumber), target, maxAttempts, new ResetFileCallback(this, cb));
    }
}
