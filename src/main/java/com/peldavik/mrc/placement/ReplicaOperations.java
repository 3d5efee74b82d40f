/*
 * Runs placement-maintenance operations against storage devices asynchronously and reports each
 * outcome through a caller-supplied Callback. Every public operation follows one pattern. It turns
 * the volume string into a VolumeId and answers VOLUME_DELETED at once if that volume is already
 * in deletedVolumes. Otherwise it builds the protobuf request, wraps the caller's callback in an
 * operation-specific response callback, packages both into a maintenance task and submits it to
 * the dispatcher. Failures passed to onLookupFailure may consult the registry, whose confirmation
 * adds the volume to deletedVolumes so later calls skip the RPC entirely.
 */
package com.peldavik.mrc.placement;

import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.registryclient.StorageDeviceLookup;
import com.peldavik.maintenance.rpc.ChunkSource;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenancetasks.AddReplicaTask;
import com.peldavik.maintenancetasks.ForgetOrphanedFileTask;
import com.peldavik.maintenancetasks.GetSuitableStorageDeviceTask;
import com.peldavik.maintenancetasks.RemoveReplicaTask;
import com.peldavik.maintenancetasks.ReplaceStripesTask;
import com.peldavik.maintenancetasks.VerifyPlacementTask;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT.Condition;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReplicaOperations {

  private final String taskKey;
  private final int taskPriority;
  private final LongRunningOperationTracker keyFactory;
  private final ProgressReporter volumeLocator;
  private final StorageDeviceLookup registryClient;
  private final ChunkSource dispatcher;
  private final MaintenanceTaskExecutor clientContext;
  /**
   * Volumes the registry has confirmed as deleted. RegistryCheckCallback adds to this set, and
   * every public operation and onLookupFailure checks it before doing anything else.
   */
  final Set deletedVolumes;

  /**
   * The run id, priority and long-running-operation tracker are read once from the owning
   * maintenance task. Every task submitted from this instance therefore shares that run id and
   * priority and registers its progress with that tracker.
   */
  public ReplicaOperations(
      MaintenanceTask placementMaintenanceTask,
      ProgressReporter volumeLocator,
      StorageDeviceLookup registryClient,
      ChunkSource dispatcher,
      MaintenanceTaskExecutor clientContext) {
    this.taskKey = placementMaintenanceTask.getTaskRunId();
    this.taskPriority = placementMaintenanceTask.getTaskDescriptor().getTaskPriority();
    this.keyFactory = placementMaintenanceTask.getProgressTracker().getLongRunningOperations();
    this.volumeLocator = volumeLocator;
    this.registryClient = registryClient;
    this.dispatcher = dispatcher;
    this.clientContext = clientContext;
    this.deletedVolumes = new HashSet();
  }

  /**
   * Checks the placement of the given stripes on srcDeviceId and delivers a collection of
   * FileEntry through the callback. All stripes are expected to belong to one volume, because only
   * the first stripe's volume id is used for the request, the deleted-volume check and the storage
   * lookup.
   */
  public void verifyPlacement(
      List<FileStripe> stripes,
      long srcDeviceId,
      LocalStorageTarget localStorageDevice,
      final Callback callback) {
    // An empty list succeeds at once with an empty result, which also keeps stripes.get(0) below
    // from throwing.
    if (stripes.isEmpty()) {
      callback.onSuccess(Collections.emptyList());
      return;
    }

    final VolumeId volumeId = new VolumeId(stripes.get(0).getVolumeId());
    // For a known-deleted volume each stripe gets its own VOLUME_DELETED entry without any RPC.
    // For example, three stripes yield three entries.
    if (deletedVolumes.contains(volumeId)) {
      // no need to talk to the storage device
      Collection<FileEntry> result = new ArrayList();
      for (final FileStripe e : stripes) {
        result.add(new FileEntry(e, Condition.VOLUME_DELETED));
      }
      callback.onSuccess(result);
      return;
    }

    MRCMANAGEMENT.VerifyPlacementRequest.Builder rpcBuilder =
        MRCMANAGEMENT.VerifyPlacementRequest.newBuilder()
            .setVolumeUuid(volumeId.toString())
            .setDeviceId(srcDeviceId);
    for (FileStripe entry : stripes) {
      // This is checked only when the JVM runs with assertions enabled; otherwise every stripe is
      // still sent under the first stripe's volume UUID.
      assert volumeId.toString().equals(entry.getVolumeId());
      rpcBuilder.addStorageFile(
          MRCMANAGEMENT.StorageFile.newBuilder()
              .setFileId(entry.getFileId())
              .setSegmentOffset(entry.getSegmentOffset())
              .setStripeNumber(entry.getStripeId())
              .setPhysicalSize(entry.getEstimatedFileSize()));
    }

    // VerifyPlacementCallback is given the stripe list and the caller's callback.
    // PlacementResultCallback later reads both from it to build one FileEntry per stripe.
    final ResponseCallback localStorageCallback =
        new VerifyPlacementCallback(this, stripes, callback, volumeId, localStorageDevice);

    // Each task draws a fresh sequence number from the dispatcher and resolves the volume's
    // location synchronously. It also starts a tracker operation keyed by the volume id and
    // labelled with its prefixed name.
    final VerifyPlacementTask verifyPlacementReq =
        new VerifyPlacementTask(
            taskKey,
            dispatcher.nextSequence(),
            taskPriority,
            volumeId,
            rpcBuilder.build(),
            volumeLocator.locate(volumeId),
            clientContext,
            localStorageDevice,
            localStorageCallback,
            keyFactory.startOperation(
                OperationType.VERIFY_PLACEMENT.toString(), volumeId, volumeId.getPrefixedName()));
    dispatcher.submit(verifyPlacementReq);
  }

  /**
   * Asks the storage device to forget an orphaned file or directory id in the volume. The tracker
   * entry is keyed by fileId and labelled with the prefixed volume string, and the reply goes to
   * ForgetFileCallback.
   */
  public void forgetOrphanedFile(
      String volumeUuid,
      long fileId,
      LocalStorageTarget localStorageTarget,
      final Callback callback) {
    final VolumeId volumeId = new VolumeId(volumeUuid);
    if (deletedVolumes.contains(volumeId)) {
      // no need to talk to the storage device
      callback.onSuccess(new ConditionResult(Condition.VOLUME_DELETED, null));
      return;
    }

    MRCMANAGEMENT.ForgetOrphanedFileRequest rpcRequest =
        MRCMANAGEMENT.ForgetOrphanedFileRequest.newBuilder()
            .setVolumeUuid(volumeId.toString())
            .setFileOrDirectoryId(fileId)
            .build();
    final ResponseCallback localStorageCallback =
        new ForgetFileCallback(this, callback, volumeId, localStorageTarget);
    final ForgetOrphanedFileTask forgetOrphanedFileReq =
        new ForgetOrphanedFileTask(
            taskKey,
            dispatcher.nextSequence(),
            taskPriority,
            volumeId,
            rpcRequest,
            volumeLocator.locate(volumeId),
            clientContext,
            localStorageTarget,
            localStorageCallback,
            keyFactory.startOperation(
                OperationType.FORGET_ORPHANED_FILE.toString(),
                fileId,
                VolumeId.toPrefixedString(volumeUuid)));
    dispatcher.submit(forgetOrphanedFileReq);
  }

  /**
   * Removes one replica, identified by global file id, segment offset and stripe number, from
   * deviceIdToRemove. expectedReplicaSetVersion and the catch-up flag are passed through in the
   * request unchanged. The tracker entry is keyed by globalFileId and labelled with the device id
   * formatted as a METADATA_DEVICE target.
   */
  public void removeReplica(
      String volumeUuid,
      String globalFileId,
      long segmentOffset,
      int stripeId,
      long expectedReplicaSetVersion,
      long deviceIdToRemove,
      boolean removeCatchUpRequired,
      LocalStorageTarget localStorageTarget,
      final Callback callback) {
    final VolumeId volumeId = new VolumeId(volumeUuid);
    if (deletedVolumes.contains(volumeId)) {
      // no need to talk to the storage device
      callback.onSuccess(new ConditionResult(Condition.VOLUME_DELETED, null));
      return;
    }

    MRCMANAGEMENT.RemoveReplicaRequest rpcRequest =
        MRCMANAGEMENT.RemoveReplicaRequest.newBuilder()
            .setDeviceId(deviceIdToRemove)
            .setGlobalFileId(globalFileId)
            .setSegmentOffset(segmentOffset)
            .setStripeNumber(stripeId)
            .setExpectedReplicaSetVersion(expectedReplicaSetVersion)
            .setRemoveCatchUpRequired(removeCatchUpRequired)
            .build();
    final ResponseCallback localStorageCallback =
        new RemoveReplicaCallback(this, callback, volumeId, localStorageTarget);
    final RemoveReplicaTask removeReplicaReq =
        new RemoveReplicaTask(
            taskKey,
            dispatcher.nextSequence(),
            taskPriority,
            volumeId,
            rpcRequest,
            volumeLocator.locate(volumeId),
            clientContext,
            localStorageTarget,
            localStorageCallback,
            keyFactory.startOperation(
                OperationType.REMOVE_REPLICA.toString(),
                globalFileId,
                DeviceTarget.toPrefixedString(
                    deviceIdToRemove, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE)));
    dispatcher.submit(removeReplicaReq);
  }

  /**
   * Follows the same steps as removeReplica but adds a replica on deviceIdOfTarget, with no
   * catch-up flag. Its AddReplicaCallback additionally receives globalFileId.
   */
  public void addReplica(
      String volumeUuid,
      String globalFileId,
      long segmentOffset,
      int stripNumber,
      long expectedReplicaSetVersion,
      long deviceIdOfTarget,
      LocalStorageTarget localStorageTarget,
      final Callback callback) {
    final VolumeId volumeId = new VolumeId(volumeUuid);
    if (deletedVolumes.contains(volumeId)) {
      // no need to talk to the storage device
      callback.onSuccess(new ConditionResult(Condition.VOLUME_DELETED, null));
      return;
    }

    MRCMANAGEMENT.AddReplicaRequest rpcAddReplicaReq =
        MRCMANAGEMENT.AddReplicaRequest.newBuilder()
            .setDeviceId(deviceIdOfTarget)
            .setGlobalFileId(globalFileId)
            .setSegmentOffset(segmentOffset)
            .setStripeNumber(stripNumber)
            .setExpectedReplicaSetVersion(expectedReplicaSetVersion)
            .build();
    final ResponseCallback localStorageCallback =
        new AddReplicaCallback(this, globalFileId, callback, volumeId, localStorageTarget);
    final AddReplicaTask addReplicaReq =
        new AddReplicaTask(
            taskKey,
            dispatcher.nextSequence(),
            taskPriority,
            volumeId,
            rpcAddReplicaReq,
            volumeLocator.locate(volumeId),
            clientContext,
            localStorageTarget,
            localStorageCallback,
            keyFactory.startOperation(
                OperationType.ADD_REPLICA.toString(),
                globalFileId,
                DeviceTarget.toPrefixedString(
                    deviceIdOfTarget, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE)));
    dispatcher.submit(addReplicaReq);
  }

  /**
   * Asks for a storage device that can take over the stripe from deviceToBeReplaced. The request
   * carries the stripe's physical size and the free-space upper bound as a fraction.
   */
  public void getSuitableDevice(
      String taskVolume,
      String globalFileId,
      long segmentOffset,
      int stripeId,
      long physicalSize,
      long deviceToBeReplaced,
      float freeSpaceFraction,
      LocalStorageTarget localStorageTarget,
      final Callback callback) {
    // The fraction must lie strictly between 0 and 1: for example, 0.9 passes while 0 or 1.0 fail.
    // This is enforced only when assertions are enabled; otherwise the value is sent as given.
    assert freeSpaceFraction > 0f && freeSpaceFraction < 1f;
    final VolumeId volumeId = new VolumeId(taskVolume);
    if (deletedVolumes.contains(volumeId)) {
      // no need to talk to the storage device
      callback.onSuccess(new ConditionResult(Condition.VOLUME_DELETED, null));
      return;
    }

    MRCMANAGEMENT.GetSuitableStorageDeviceRequest rpcRequest =
        MRCMANAGEMENT.GetSuitableStorageDeviceRequest.newBuilder()
            .setGlobalFileId(globalFileId)
            .setSegmentOffset(segmentOffset)
            .setStripeNumber(stripeId)
            .setPhysicalSize(physicalSize)
            .setDeviceToBeReplaced(deviceToBeReplaced)
            .setFreeSpaceUpperBoundaryFraction(freeSpaceFraction)
            .build();
    final ResponseCallback localStorageCallback =
        new SuitableDeviceCallback(this, callback, volumeId, localStorageTarget);
    final GetSuitableStorageDeviceTask getSuitableStorageDeviceReq =
        new GetSuitableStorageDeviceTask(
            taskKey,
            dispatcher.nextSequence(),
            taskPriority,
            volumeId,
            rpcRequest,
            volumeLocator.locate(volumeId),
            clientContext,
            localStorageTarget,
            localStorageCallback,
            keyFactory.startOperation(
                OperationType.GET_SUITABLE_DATA_DEVICE.toString(),
                globalFileId,
                volumeId.getPrefixedName()));
    dispatcher.submit(getSuitableStorageDeviceReq);
  }

  /**
   * Replaces the listed stripes of one file segment. globalFileId is the string used for the
   * VolumeId, the deleted-volume check, the request's volume UUID and the tracker label. The
   * numeric volumeId parameter is sent as the file id and used as the tracker key.
   */
  public void replaceStripes(
      String globalFileId,
      long volumeId,
      long segmentOffset,
      Collection deviceToRemove,
      LocalStorageTarget localStorageTarget,
      final Callback callback) {
    // An empty collection succeeds with a ConditionResult holding no condition. This check runs
    // before the deleted-volume check, so even a deleted volume gets a null condition here.
    if (deviceToRemove.isEmpty()) {
      // nothing to do here!
      callback.onSuccess(new ConditionResult(null, null));
      return;
    }

    final VolumeId targetVolume = new VolumeId(globalFileId);
    if (deletedVolumes.contains(targetVolume)) {
      // no need to talk to the storage device
      callback.onSuccess(new ConditionResult(Condition.VOLUME_DELETED, null));
      return;
    }

    MRCMANAGEMENT.ReplaceStripesRequest replaceStripeReq =
        MRCMANAGEMENT.ReplaceStripesRequest.newBuilder()
            .setVolumeUuid(globalFileId)
            .setFileId(volumeId)
            .setSegmentOffset(segmentOffset)
            .addAllStripeToReplace(deviceToRemove)
            .build();
    final ResponseCallback replaceStripesCallback =
        new RemoveReplicaCallback(this, callback, targetVolume, localStorageTarget);
    final ReplaceStripesTask replaceStripesTask =
        new ReplaceStripesTask(
            taskKey,
            dispatcher.nextSequence(),
            taskPriority,
            targetVolume,
            replaceStripeReq,
            volumeLocator.locate(targetVolume),
            clientContext,
            localStorageTarget,
            replaceStripesCallback,
            keyFactory.startOperation(
                OperationType.REPLICA_STRIPE.toString(), volumeId, VolumeId.toPrefixedString(globalFileId)));
    dispatcher.submit(replaceStripesTask);
  }

  /**
   * Decides what a failed storage-device call means for the volume. A volume already known to be
   * deleted succeeds with VOLUME_DELETED without any further call.
   */
  void onLookupFailure(
      final VolumeId volumeId,
      final RPC.RPCHeader.ErrorResponse response,
      LocalStorageTarget localStorageTarget,
      final Callback callback) {
    if (deletedVolumes.contains(volumeId)) {
      // no need for recheck, we know that the volume is deleted
      callback.onSuccess(new ConditionResult(Condition.VOLUME_DELETED, null));
      return;
    }

    // Only RPC_TARGET_DOES_NOT_EXIST and ENTITY_NOT_FOUND suggest the volume may be gone; any
    // other error goes straight to the caller's onFailure. For those two, RegistryCheckCallback
    // handles the registry's answer. If the registry says deleted, it records the volume and
    // reports VOLUME_DELETED. If the registry says not deleted or does not know the volume, it
    // reports VOLUME_UNKNOWN. Any other registry error goes to onFailure.
    if ((response.getErrorType() != RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST)
        && (response.getErrorType() != RPC.ErrorType.ENTITY_NOT_FOUND)) {
      // we don't know about this error, let the caller handle it
      callback.onFailure(response);
    } else {
      // the storage device may not know the volume (dead or already deleted)
      // check the registry before we mark this volume as deleted
      registryClient.checkVolumeDeleted(
          volumeId.toString(),
          localStorageTarget,
          new RegistryCheckCallback(this, volumeId, callback));
    }
  }

}
