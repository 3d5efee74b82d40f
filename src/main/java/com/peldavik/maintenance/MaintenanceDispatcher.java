/*
 * Turns the maintenance requests of one task run into remote tasks submitted through rpcSender.
 * Each start method first asks clusterView whether the run is still active and cancels the
 * callback if it is not. It then picks target hosts, builds the protobuf request, opens a
 * long-running operation record with descriptorFactory, and submits a task carrying the run id, a
 * fresh sequence number and the run's priority. Hosts come from the replica devices of one file
 * segment, except for merges, which use every known service in random order. Replies reach the
 * caller's callback through a response adapter chosen per operation.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.proto.RPC;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.protobuf.ByteString;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.lookup.RemoteMaintenanceClientProvider;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.rpc.ChunkSource;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.CatchUpSegmentTask;
import com.peldavik.maintenancetasks.CheckConsistencyTask;
import com.peldavik.maintenancetasks.ConvertFileTask;
import com.peldavik.maintenancetasks.MergeUnderlayVersionTask;
import com.peldavik.maintenancetasks.RebuildObjectTask;
import com.peldavik.maintenancetasks.RebuildStripesTask;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL.FileLayout;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL.Segment;
import com.peldavik.proto.REMOTEMAINTENANCE.CatchUpSegmentRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileRequest.ConvertFileStep;
import com.peldavik.proto.REMOTEMAINTENANCE.MergeUnderlayVersionRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildObjectRequest;
import com.peldavik.proto.REMOTEMAINTENANCE.RebuildStripesRequest;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MaintenanceDispatcher {

    /**
     * Reported through onFailure whenever no usable host is left. This happens, for example, when
     * no segment starts at the requested offset or when every replica device is regenerating or
     * decommissioned.
     */
    public static final RPC.RPCHeader.ErrorResponse ERR_NO_TARGET_DEVICE = ErrorResponses
            .entityNotFound("The requested operation cannot be attributed to any target device.");

    /**
     * Applied to the DeviceTarget lists given to startOperation. Collections2.transform returns a
     * lazy view, so the mapping runs only when the view is read.
     */
    private static final Function blockDeviceFunction = new DeviceTargetFunction();

    /**
     * Used only by merges, whose device list holds directory services rather than DeviceTarget
     * entries.
     */
    private static final Function stripeDeviceFunction = new ServerContextFunction();

    /**
     * Task run id, checked against clusterView by every start method and stamped on every
     * submitted task.
     */
    private final String ownerId;
    private final int priority;
    private final LongRunningOperationTracker descriptorFactory;
    private final RemoteMaintenanceClientProvider serviceRegistry;
    private final ClusterContext deviceRegistry;
    private final ChunkSource rpcSender;

    /**
     * Serves both to test whether the run is still active and as a constructor argument to every
     * task.
     */
    private final MaintenanceTaskExecutor clusterView;

    /**
     * Pulls the run id, priority and long-running operation tracker out of the task, then
     * delegates to the package-private constructor.
     */
    public MaintenanceDispatcher(MaintenanceTask task, RemoteMaintenanceClientProvider serviceRegistry,
            ClusterContext deviceRegistry, ChunkSource rpcSender, MaintenanceTaskExecutor clusterView) {
        this(task.getTaskRunId(),
                task.getTaskDescriptor().getTaskPriority(),
                task.getProgressTracker().getLongRunningOperations(),
                serviceRegistry,
                deviceRegistry, rpcSender, clusterView);
    }

    /**
     * Stores the arguments as given; nothing is validated here.
     */
    MaintenanceDispatcher(String taskRunId, int taskPriority,
            LongRunningOperationTracker descriptorFactory,
            RemoteMaintenanceClientProvider serviceRegistry, ClusterContext deviceRegistry,
            ChunkSource rpcSender, MaintenanceTaskExecutor clusterView) {
        this.ownerId = taskRunId;
        this.priority = taskPriority;
        this.descriptorFactory = descriptorFactory;
        this.serviceRegistry = serviceRegistry;
        this.deviceRegistry = deviceRegistry;
        this.rpcSender = rpcSender;
        this.clusterView = clusterView;
    }

    /**
     * Submits a catch-up for the listed stripes of the segment that starts at catchupStart. The
     * outcome is reported through VoidResponseCallback, so success carries no value.
     */
    public void startCatchUpSegment(VolumeRef volumeInfo,
            long catchupStart, Collection stripes,
            LocalStorageTarget storageTarget, Callback callback) {

        // Checked before any lookup, so an inactive run resolves no hosts, draws no sequence
        // number and opens no operation record.
        if (!clusterView.isTaskActive(ownerId)) {
            callback.cancel();
            return;
        }

            // The layout is taken from the volume reference itself here, whereas the object
            // rebuild reads it from the file storage descriptor.
            List replicas = collectReplicaDevices(
                    catchupStart,
                    volumeInfo.getFileLayout());
            // Example: replica devices 7 and 9 on host A and device 12 on host B give [A, B]; if
            // all three are decommissioned, the list is empty.
            List replicaHosts = resolveTargetDevices(replicas);
            if (replicaHosts.isEmpty()) {
                callback.onFailure(ERR_NO_TARGET_DEVICE);
                return;
            }

            // The request addresses the file by its file id, while the operation record below
            // formats its global id from the file key.
            REMOTEMAINTENANCE.CatchUpSegmentRequest request =
                    REMOTEMAINTENANCE.CatchUpSegmentRequest
                            .newBuilder()
                            .setVolumeIdBytes(volumeInfo.getVolumeId())
                            .setFileId(volumeInfo.getFileId())
                            .setSegmentOffset(catchupStart)
                            .addAllStripeId(stripes)
                            .build();
            // Java evaluates arguments left to right, so the sequence number is drawn before the
            // operation record is started. Both happen only after at least one host was found.
            CatchUpSegmentTask catchUpTask = new CatchUpSegmentTask(ownerId,
                    rpcSender.nextSequence(), priority, replicaHosts, request, serviceRegistry, clusterView,
                    storageTarget,
                    createRpcCallback(callback),
                    descriptorFactory.startOperation(
                            XmlElement.CATCH_UP_SEGMENT
                                    .toString(),
                            CapabilityFactory.formatGlobalFileId(volumeInfo.getVolumeId(),
                                    volumeInfo.getFileKey().longValue()),
                            ((ServerContext) replicaHosts.get(0)).getPrefixedName(),
                            Collections2.transform(replicas,
                                    blockDeviceFunction)));

            rpcSender.submit(catchUpTask);
        }

    /**
     * Rebuilds a single object of one stripe. Hosts come from the segment at the stripe's segment
     * offset in the file storage descriptor's layout, and the operation record uses the stripe's
     * own global file id.
     */
    public void startRebuildObject(VolumeRef volumeInfo, FileStripe stripe, int objectNr,
            LocalStorageTarget targetDevice, Callback callback) {

        if (!clusterView.isTaskActive(ownerId)) {
            callback.cancel();
            return;
        }

            List deviceIds = collectReplicaDevices(
                    stripe.getSegmentOffset(),
                    volumeInfo.getFileStorageDescriptor().getFileLayout());
            List replicas = resolveTargetDevices(deviceIds);
            if (replicas.isEmpty()) {
                callback.onFailure(ERR_NO_TARGET_DEVICE);
                return;
            }

            REMOTEMAINTENANCE.RebuildObjectRequest request = REMOTEMAINTENANCE.RebuildObjectRequest
                    .newBuilder()
                    .setVolumeIdBytes(volumeInfo.getVolumeId())
                    .setFileId(volumeInfo.getFileId())
                    .setSegmentOffset(
                            stripe.getSegmentOffset())
                    .setStripeId(stripe.getStripeId())
                    .setObjectNumber(objectNr).build();

            // replicas.get(0) cannot fail, because the empty case returned above. The first host
            // follows the HashSet iteration order from collectReplicaDevices, not the layout
            // order, and it names the operation record.
            RebuildObjectTask rebuildTask = new RebuildObjectTask(ownerId,
                    rpcSender.nextSequence(), priority, replicas, request, serviceRegistry, clusterView,
                    targetDevice,
                    createRpcCallback(callback),
                    descriptorFactory.startOperation(XmlElement.REBUILD_OBJECT
                            .toString(),
                            stripe.getGlobalFileId(),
                            ((ServerContext) replicas.get(0))
                                    .getPrefixedName(),
                            Collections2.transform(deviceIds,
                                    blockDeviceFunction)));

            rpcSender.submit(rebuildTask);
        }

    /**
     * Rebuilds several stripes of the segment at segmentOffset. Unlike the object rebuild, the
     * caller supplies the layout and the ids directly.
     */
    public void startRebuildStripes(ByteString volumeId, long fileId,
            long segmentOffset, Collection stripeIds, FILEDATAMODEL.FileLayout fileLayout,
            LocalStorageTarget targetDeviceId, Callback callback) {

        if (!clusterView.isTaskActive(ownerId)) {
            callback.cancel();
            return;
        }

            List deviceIds = collectReplicaDevices(segmentOffset,
                    fileLayout);
            List replicas = resolveTargetDevices(deviceIds);
            if (replicas.isEmpty()) {
                callback.onFailure(ERR_NO_TARGET_DEVICE);
                return;
            }

            REMOTEMAINTENANCE.RebuildStripesRequest request = REMOTEMAINTENANCE.RebuildStripesRequest
                    .newBuilder()
                    .setVolumeIdBytes(volumeId)
                    .setFileId(fileId)
                    .setSegmentOffset(segmentOffset)
                    .addAllStripeId(stripeIds).build();

            RebuildStripesTask rebuildStripesTask = new RebuildStripesTask(ownerId,
                    rpcSender.nextSequence(), priority, replicas, request, serviceRegistry, clusterView,
                    targetDeviceId,
                    createRpcCallback(callback),
                    descriptorFactory.startOperation(XmlElement.REBUILD_STRIPES
                            .toString(),
                            CapabilityFactory.formatGlobalFileId(volumeId, fileId),
                            ((ServerContext) replicas.get(0)).getPrefixedName(),
                            Collections2.transform(deviceIds,
                                    blockDeviceFunction)));

            rpcSender.submit(rebuildStripesTask);
        }

    /**
     * Runs a consistency check on the segment at segmentOffset. Its reply is unpacked by
     * CheckConsistencyCallback, so the callback receives the check's result instead of null.
     */
    public void startCheckConsistency(ByteString volumeId, long fileId,
            long segmentOffset, FILEDATAMODEL.FileLayout fileLayout,
            LocalStorageTarget targetDeviceId, Callback callback) {

        if (!clusterView.isTaskActive(ownerId)) {
            callback.cancel();
            return;
        }

            List deviceIds = collectReplicaDevices(segmentOffset,
                    fileLayout);
            List replicas = resolveTargetDevices(deviceIds);
            if (replicas.isEmpty()) {
                callback.onFailure(ERR_NO_TARGET_DEVICE);
                return;
            }

            REMOTEMAINTENANCE.CheckConsistencyRequest request = REMOTEMAINTENANCE.CheckConsistencyRequest
                    .newBuilder()
                    .setVolumeIdBytes(volumeId)
                    .setFileId(fileId)
                    .setSegmentOffset(segmentOffset).build();

            CheckConsistencyTask checkConsistencyTask = new CheckConsistencyTask(
                    ownerId, rpcSender.nextSequence(), priority, replicas, request, serviceRegistry, clusterView,
                    targetDeviceId, new CheckConsistencyCallback(this, callback),
                    descriptorFactory.startOperation(XmlElement.CHECK_CONSISTENCY
                            .toString(),
                            CapabilityFactory.formatGlobalFileId(volumeId, fileId),
                            ((ServerContext) replicas.get(0)).getPrefixedName(),
                            Collections2.transform(deviceIds,
                                    blockDeviceFunction)));
            rpcSender.submit(checkConsistencyTask);
        }

    /**
     * Performs one conversion step on the segment at segmentOffset. The reply goes through
     * ConvertFileCallback, so success carries whether a change was applied.
     */
    public void startConvertFile(ByteString volumeId, long fileId,
            long segmentOffset, FILEDATAMODEL.FileLayout fileLayout,
            REMOTEMAINTENANCE.ConvertFileRequest.ConvertFileStep step,
            LocalStorageTarget targetDeviceId, Callback callback) {

        if (!clusterView.isTaskActive(ownerId)) {
            callback.cancel();
            return;
        }

            List deviceIds = collectReplicaDevices(segmentOffset,
                    fileLayout);
            List replicas = resolveTargetDevices(deviceIds);
            if (replicas.isEmpty()) {
                callback.onFailure(ERR_NO_TARGET_DEVICE);
                return;
            }

            REMOTEMAINTENANCE.ConvertFileRequest request = REMOTEMAINTENANCE.ConvertFileRequest
                    .newBuilder()
                    .setVolumeIdBytes(volumeId)
                    .setFileId(fileId)
                    .setSegmentOffset(segmentOffset)
                    .setStep(step)
                    .build();

            ConvertFileTask convertFileTask = new ConvertFileTask(
                    ownerId, rpcSender.nextSequence(), priority, replicas, request, serviceRegistry, clusterView,
                    targetDeviceId, new ConvertFileCallback(this, callback),
                    descriptorFactory.startOperation(XmlElement.CONVERT_FILE
                            .toString(),
                            CapabilityFactory.formatGlobalFileId(volumeId, fileId),
                            ((ServerContext) replicas.get(0)).getPrefixedName(),
                            Collections2.transform(deviceIds,
                                    blockDeviceFunction)));
            rpcSender.submit(convertFileTask);
        }

    /**
     * Substituted by MergeUnderlayCallback for an ESTALE errno error, so the caller sees a
     * CONCURRENT_MODIFICATION error instead.
     */
    static final RPC.RPCHeader.ErrorResponse ERR_TRUNCATE_EPOCH_MISMATCH =
            ErrorResponses.getErrorResponse(RPC.ErrorType.CONCURRENT_MODIFICATION,
                    "Truncate epoch mismatch or overlay changed unexpectedly.");

    /**
     * Merges the read-through range given by offset and limit. Its hosts come from every known
     * service rather than from a file layout, so no segment offset is needed.
     */
    public void startMergeUnderlayVersion(ByteString volumeId, long fileId,
            long offset, long limit, long objectSizeBytes,
            long currentTruncateEpoch,
            LocalStorageTarget targetDeviceId, Callback callback) {
        if (!clusterView.isTaskActive(ownerId)) {
            callback.cancel();
            return;
        }

            // Shuffled, so successive calls can lead with a different service; the first one names
            // the operation record.
            List replicaServices =
                    listShuffledDevices();
            if (replicaServices.isEmpty()) {
                callback.onFailure(ERR_NO_TARGET_DEVICE);
                return;
            }

            REMOTEMAINTENANCE.MergeUnderlayVersionRequest request =
                    REMOTEMAINTENANCE.MergeUnderlayVersionRequest
                            .newBuilder()
                            .setVolumeIdBytes(volumeId)
                            .setFileId(fileId)
                            .setReadThroughOffset(offset)
                            .setReadThroughLimit(limit)
                            .setObjectSizeBytes(objectSizeBytes)
                            .setCurrentTruncateEpoch(currentTruncateEpoch)
                            .build();

            // The caller's callback is wrapped twice: VoidResponseCallback reads the RPC reply and
            // hands the outcome to MergeUnderlayCallback, which forwards it. On the way, an ESTALE
            // errno error is replaced by ERR_TRUNCATE_EPOCH_MISMATCH.
            MergeUnderlayVersionTask mergeTask = new MergeUnderlayVersionTask(
                    ownerId, rpcSender.nextSequence(), priority, replicaServices, request, serviceRegistry, clusterView,
                    targetDeviceId,
                    createRpcCallback(new MergeUnderlayCallback(this, callback)),
                    descriptorFactory.startOperation(XmlElement.MERGE_UNDERLAY_VERSION
                            .toString(),
                            CapabilityFactory.formatGlobalFileId(volumeId, fileId),
                            ((ServerContext) replicaServices.get(0)).getPrefixedName(),
                            Collections2.transform(replicaServices, stripeDeviceFunction)));

            rpcSender.submit(mergeTask);
    }

    /**
     * Shared by the operations whose reply carries no value; success is reported with null.
     */
    private ResponseCallback createRpcCallback(Callback callback) {
        return new VoidResponseCallback(this, callback);
    }

    /**
     * Selects one target per distinct host for the given replica devices.
     * Devices that are regenerating or decommissioned and devices without a
     * host are skipped.
     * 
     * @param dataDeviceIds
     *            device ids of replicas.
     * @return targets, one per host.
     */
    private List resolveTargetDevices(List dataDeviceIds) {
        // Hosts are deduplicated with contains, which keeps them in the order in which they are
        // first seen.
        List targets = new ArrayList(dataDeviceIds.size());
        DeviceDirectory deviceRegistry = this.deviceRegistry.getDeviceDirectory();
        // The raw list is read as DeviceTarget entries, matching what collectReplicaDevices
        // builds.
        for (DeviceTarget deviceTarget : (List<DeviceTarget>) dataDeviceIds) {
            DeviceInfo deviceInfo = deviceRegistry.getDevice(deviceTarget.getDeviceId());
            // Skipping a device does not remove its host; the same host is still added through any
            // other device on it that passes this check.
            if (!deviceInfo.isRegeneratingOrDecommissioned()) {
                // A device with an empty host adds nothing. The first device seen on a host adds
                // that host, and later devices on the same host are ignored.
                if (!deviceInfo.getHost().isEmpty() && !targets.contains(deviceInfo.getHost())) {
                    targets.add(deviceInfo.getHost());
                }
            }
        }
        return targets;
    }

    /**
     * Get all services in random order.
     */
    private List listShuffledDevices() {
        // Copied into a new list before shuffling, so the directory's own collection keeps its
        // order.
        ArrayList services =
                new ArrayList(this.deviceRegistry.getDeviceDirectory().getServices());
        Collections.shuffle(services);
        return services;
    }

    /**
     * Gathers the device ids of every replica set in the first segment whose start offset equals
     * offset exactly; no match gives an empty list. Example: with segments starting at 0 and
     * 1048576, offset 1048576 uses the second segment, while offset 4096 matches neither.
     */
    private static List collectReplicaDevices(
            long offset, FILEDATAMODEL.FileLayout
                    layout) {
        // A HashSet drops entries that are equal under DeviceTarget.equals, and its iteration
        // order decides the order of the returned list.
        Collection replicaList = new HashSet();
        for (FILEDATAMODEL.Segment segment : layout.getSegmentList()) {
            if (segment.getStartOffset() == offset) {
                for (FILEDATAMODEL.ReplicaSet replicaSet : segment
                        .getStripeList()) {
                    for (long replicaId : replicaSet.getDeviceIdList()) {
                        replicaList.add(new DeviceTarget(replicaId,
                                DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));
                    }
                }
                // Only the first segment whose start offset matches is used.
                break;
            }
        }
        return new ArrayList(replicaList);
    }

}
