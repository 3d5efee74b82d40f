/*
 * Serves the management RPCs of the metadata service: volume create and delete, replica and stripe
 * changes, placement queries, snapshots, mirrors, volume modes, accounting and file metadata
 * dumps. Each handler checks its request fields and access, then delegates to the VolumeManager
 * (volume lifecycle, sessions on online volumes, backends), the ReplicaManager (replica and stripe
 * work answered through callback objects), the layout and placement helpers, or the accounting
 * components. User requests are checked for a permission, often scoped to the volume's tenant,
 * while other callers must pass the service-only check. Handlers that pass a callback leave the
 * reply to it; the others reply through sendResponse, sendMessageResponse or
 * rpcContext.sendResponse directly.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.PathConstants;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.accounting.AccountingStreamer;
import com.peldavik.metadata.accounting2.VolumeUsageCollector;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.events.VolumeCreatedEvent;
import com.peldavik.metadata.events.VolumeDeletedEvent;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FileLayoutSpec;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.ops.RemoteFileDeleter;
import com.peldavik.metadata.utils.ResolvedPath;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.MRCDATAMODEL.AsyncReplicationDestination;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCMANAGEMENT.AddReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateMirroredVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateMirroredVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT.CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT.DeleteSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT.DeleteSnapshotResponse;
import com.peldavik.proto.MRCMANAGEMENT.DeleteVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT.DeleteVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT.DisconnectMirroredVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT.DisconnectMirroredVolumeResponse;
import com.peldavik.proto.MRCMANAGEMENT.FileMetadataDump;
import com.peldavik.proto.MRCMANAGEMENT.ForgetOrphanedFileRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetAccountingResponse;
import com.peldavik.proto.MRCMANAGEMENT.GetEffectiveVolumeConfigurationRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetEffectiveVolumeConfigurationResponse;
import com.peldavik.proto.MRCMANAGEMENT.GetFileMetadataDumpRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetFileMetadataDumpResponse;
import com.peldavik.proto.MRCMANAGEMENT.GetSuitableStorageDeviceRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetSuitableStorageDeviceResponse;
import com.peldavik.proto.MRCMANAGEMENT.GetVolumeModeRequest;
import com.peldavik.proto.MRCMANAGEMENT.GetVolumeModeResponse;
import com.peldavik.proto.MRCMANAGEMENT.ListSnapshotsRequest;
import com.peldavik.proto.MRCMANAGEMENT.ListSnapshotsResponse;
import com.peldavik.proto.MRCMANAGEMENT.ListVolumeMirrorsRequest;
import com.peldavik.proto.MRCMANAGEMENT.ListVolumeMirrorsResponse;
import com.peldavik.proto.MRCMANAGEMENT.RemoveReplicaRequest;
import com.peldavik.proto.MRCMANAGEMENT.ReplaceStripesRequest;
import com.peldavik.proto.MRCMANAGEMENT.ResetAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT.ResolveFilePathRequest;
import com.peldavik.proto.MRCMANAGEMENT.ResolveFilePathResponse;
import com.peldavik.proto.MRCMANAGEMENT.SetVolumeModeRequest;
import com.peldavik.proto.MRCMANAGEMENT.SetVolumeModeResponse;
import com.peldavik.proto.MRCMANAGEMENT.StreamAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT.TriggerVolumeCheckpointRequest;
import com.peldavik.proto.MRCMANAGEMENT.TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MRCMANAGEMENT.UnregisterVolumeMirrorRequest;
import com.peldavik.proto.MRCMANAGEMENT.UnregisterVolumeMirrorResponse;
import com.peldavik.proto.MRCMANAGEMENT.UpdateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT.UpdateSnapshotResponse;
import com.peldavik.proto.MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest;
import com.peldavik.proto.MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse;
import com.peldavik.proto.MRCMANAGEMENT.VerifyPlacementRequest;
import com.peldavik.proto.MRCMANAGEMENT.Volume;
import com.peldavik.proto.MRCMANAGEMENT.VolumeMirror;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENTServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeConfiguration;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.util.ByteStrings;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import static com.peldavik.authorization.ServiceAccessControl.allowOnlyServices;
import static com.peldavik.rpc.ErrorResponses.checkArgument;
import static com.peldavik.rpc.ErrorResponses.errnoError;

/**
 * Implementation of the MRC management RPCs.
 */
public class MetadataManagementServiceImpl extends MRCMANAGEMENTServiceSkeleton {

  /**
   * One static histogram shared by every instance and every timed handler, so all timed operations
   * land in the same latency series. Timers are stopped in finally blocks, so a handler that
   * throws after starting its timer is still recorded.
   */
  private final static LatencyHistogramMetric latencyMetric = new LatencyHistogramMetric("/metadata/request_latency_management",
      "Latency of metadata operations on management interface",
      LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
  /**
   * Entry point for volume state: tenant lookups, volume create, flush, unload and delete, online
   * sessions, backends per volume and mirror registration.
   */
  private final VolumeManager metadataStore;

  /**
   * Used only by getSuitableStorageDevice, to build the layout spec that the device selector works
   * on.
   */
  private final FileLayoutFactory segmentLocator;

  /**
   * Picks the replacement device for one stripe in getSuitableStorageDevice.
   */
  private final FilePlacementEngine deviceSelector;

  /**
   * Handles replica add and remove, stripe replacement, orphan cleanup, checkpoints, placement
   * checks and storage descriptors; its asynchronous calls answer the client through the callback
   * objects passed in.
   */
  private final ReplicaManager replicaManager;

  /**
   * Supplies the usage records returned by getAccounting.
   */
  private final VolumeUsageCollector accountingController;

  /**
   * Takes over the RPC context for streamAccounting, so that handler sends no reply itself.
   */
  private final AccountingStreamer accountingStreamer;

  /**
   * Decides for each request whether it comes from a user and checks that user's permissions.
   */
  private final AccessControl authorizer;
  /**
   * Receives volume created and deleted events, but only when it reports itself enabled.
   */
  private final KafkaChangeStream changeLogger;

  /**
   * Kept package-private rather than private, so classes in the same package can reach it.
   */
  final RemoteFileDeleter volumeEventSink;

  public MetadataManagementServiceImpl(ReplicaManager replicaManager,
                                       VolumeManager metadataStore,
                                       FileLayoutFactory segmentLocator,
                                       FilePlacementEngine deviceSelector, VolumeStream volumeStream,
                                       VolumeUsageCollector accountingController,
                                       AccountingStreamer accountingStreamer,
                                       AccessControl authorizer,
                                       RemoteFileDeleter volumeEventSink, KafkaChangeStream changeLogger) {
    this.replicaManager = replicaManager;
    this.metadataStore = metadataStore;
    this.segmentLocator = segmentLocator;
    this.deviceSelector = deviceSelector;
    this.accountingController = accountingController;
    this.accountingStreamer = accountingStreamer;
    this.changeLogger = changeLogger;
    this.volumeEventSink = volumeEventSink;
    this.authorizer = authorizer;
  }

  @Override
  public void createVolume(MRCMANAGEMENT.CreateVolumeRequest request,
                           RpcContext rpcContext) {
    // The timer starts before validation, so rejected requests are timed too.
    BucketedTimer timer = latencyMetric.startTimer();
    try {
      MRCMANAGEMENT.Volume volume = request.getVolume();
      // Both ids are checked before authorization, because the permission check below is scoped to
      // the tenant id taken from this same request.
      checkArgument(!volume.getId().isEmpty(), "Volume UUID not set");
      checkArgument(!volume.getTenantId()
              .isEmpty(), "Tenant id not set");

      authorizer.authorize(rpcContext)
          .checkPermission(
              Permission.VOLUME_CREATE,
              volume.getTenantIdBytes());

      // The replica device ids are put into a set, so duplicates collapse: a list of 3, 3, 5
      // becomes the set {3, 5}.
      metadataStore.createVolume(
          volume.getIdBytes(),
          volume.getOwnerUserIdBytes(),
          volume.getOwnerGroupIdBytes(),
          volume.getTenantIdBytes(),
          volume.getMode(),
          volume.getRootAcl(), Sets.newHashSet(volume.getReplicaDeviceIdsList()));
      Logging.logMessage(Logging.LEVEL_INFO, this, "Created volume database %s",
          request.getVolume().getId());

      // The event is published only after createVolume returned; if publishing throws, no response
      // is sent even though the volume already exists.
      if (changeLogger.isEnabled()){
        changeLogger.publish(new VolumeCreatedEvent(volume.getIdBytes()));

      }
      sendResponse(rpcContext,
          MRCMANAGEMENT.CreateVolumeResponse.newBuilder());
    } finally {
      timer.stop();
    }
  }

  @Override
  @SneakyThrows
  public void deleteVolume(MRCMANAGEMENT.DeleteVolumeRequest request,
                           RpcContext rpcContext) {

    BucketedTimer timer = latencyMetric.startTimer();
    try {
      checkArgument(!request.getVolumeId().isEmpty(), "Volume UUID not set");
      // The tenant comes from the stored volume, not from the request, which carries only the
      // volume id.
      ByteString tenantId = metadataStore.getTenantDomain(request.getVolumeIdBytes());

      // User requests need VOLUME_DELETE in the volume's tenant; any other caller must pass the
      // service-only check.
      if (authorizer.isUserRequest(rpcContext)) {
        authorizer.authorize(rpcContext)
                .checkPermission(Permission.VOLUME_DELETE, tenantId);
      } else {
        allowOnlyServices(rpcContext);
      }

      // Order matters: flush, then read the device id while the backend is still reachable, then
      // unload, then delete the database on that device.
      metadataStore.flushVolume(request.getVolumeIdBytes());
      // Captured before unloadVolume because the database delete two steps later runs after the
      // volume is unloaded and still needs to know which device holds it.
      long deviceId = metadataStore.getDeviceManager().getBackend(request.getVolumeIdBytes()).getDeviceId();
      metadataStore.unloadVolume(request.getVolumeIdBytes());
      // The database is addressed by the string form of the volume id on the store of the device
      // found above.
      metadataStore.getDeviceManager().getDatabase(deviceId).getStore().deleteDatabase(request.getVolumeId());

      Logging.logMessage(Logging.LEVEL_INFO, this, "Deleted volume database %s",
          request.getVolumeId());

      if (changeLogger.isEnabled()){
        changeLogger.publish(new VolumeDeletedEvent(
                request.getVolumeIdBytes()));
      }

      sendResponse(rpcContext,
          MRCMANAGEMENT.DeleteVolumeResponse.newBuilder());
    } finally {
      timer.stop();
    }
  }

  @Override
  @SneakyThrows
  public void addReplica(MRCMANAGEMENT.AddReplicaRequest request,
                         RpcContext rpcContext) {
    // Service-only and untimed; each missing field fails with INVALID_ARGUMENTS before any replica
    // work starts.
    allowOnlyServices(rpcContext);
    if (request.getGlobalFileIdBytes()
        .isEmpty()) {
      throw new ErrorResponseException(
          RPC.ErrorType.INVALID_ARGUMENTS,
          "request is missing a file id");
    }
    // Device ids must be positive, so 0, the proto default for an unset field, counts as missing.
    if (request.getDeviceId() <= 0) {
      throw new ErrorResponseException(
          RPC.ErrorType.INVALID_ARGUMENTS,
          "request is missing a valid device id");
    }
    if (!request.hasSegmentOffset()) {
      throw new ErrorResponseException(
          RPC.ErrorType.INVALID_ARGUMENTS,
          "request is missing a segment offset");
    }
    if (!request.hasStripeNumber()) {
      throw new ErrorResponseException(
          RPC.ErrorType.INVALID_ARGUMENTS,
          "request is missing a stripe #");
    }

    // Splits the global file id into the volume UUID and the per-volume file id that the replica
    // manager needs.
    CapabilityFactory capability =
        new CapabilityFactory(request.getGlobalFileIdBytes());

    // The expected replica set version is passed through unchanged; the reply is sent later by
    // AddReplicaCallback, so this method returns without responding.
    replicaManager.addReplica(
        capability.getVolumeUuidBytes(), capability.getFileId(),
        request.getSegmentOffset(), request.getStripeNumber(), request.getExpectedReplicaSetVersion(),
        request.getDeviceId(), new AddReplicaCallback(this, rpcContext));
  }

  @Override
  @SneakyThrows
  public void removeReplica(MRCMANAGEMENT.RemoveReplicaRequest request,
                            RpcContext rpcContext) {
    // Same checks as addReplica in a different order, built through
    // ErrorResponses.invalidArguments.
    allowOnlyServices(rpcContext);
    if (request.getGlobalFileIdBytes()
        .isEmpty()) {
      throw new ErrorResponseException(
          ErrorResponses.invalidArguments("request is missing a file id"));
    }
    if (!request.hasSegmentOffset()) {
      throw new ErrorResponseException(
          ErrorResponses.invalidArguments("request is missing a segment offset"));
    }
    if (!request.hasStripeNumber()) {
      throw new ErrorResponseException(
          ErrorResponses.invalidArguments("request is missing a stripe #"));
    }
    if (request.getDeviceId() <= 0) {
      throw new ErrorResponseException(
          ErrorResponses.invalidArguments("request is missing a valid device id"));
    }

    CapabilityFactory capability =
        new CapabilityFactory(request.getGlobalFileIdBytes());

    // Also passes the removeCatchUpRequired flag from the request; RemoveReplicaCallback sends the
    // reply.
    replicaManager.removeReplica(
        capability.getVolumeUuidBytes(), capability.getFileId(),
        request.getSegmentOffset(), request.getStripeNumber(), request.getExpectedReplicaSetVersion(),
        request.getDeviceId(), request.getRemoveCatchUpRequired(),
        new RemoveReplicaCallback(this, rpcContext));
  }

  @Override
  @SneakyThrows
  public void getSuitableStorageDevice(
      MRCMANAGEMENT.GetSuitableStorageDeviceRequest request, RpcContext rpcContext) {
    allowOnlyServices(rpcContext);
    checkArgument(
        !request.getGlobalFileIdBytes()
            .isEmpty(),
        "request is missing a file id");
    checkArgument(request.hasSegmentOffset(),
        "request is missing a segment offset");
    checkArgument(request.hasStripeNumber(),
        "request is missing a stripe #");
    // The fraction must lie strictly between 0 and 1: 0.9 passes, while 0 (also the unset default)
    // and 1.0 are rejected.
    checkArgument(
        request.getFreeSpaceUpperBoundaryFraction() > 0 && request.getFreeSpaceUpperBoundaryFraction() < 1,
        "invalid free space limit %s",
        request.getFreeSpaceUpperBoundaryFraction());
    checkArgument(request.getDeviceToBeReplaced() > 0, "request is missing the " +
        "device to replace");

    // The timer starts only after validation, so rejected requests are not timed here, unlike in
    // createVolume.
    BucketedTimer timer = latencyMetric.startTimer();
    try {
      MRCMANAGEMENT.GetSuitableStorageDeviceResponse.Builder response =
          MRCMANAGEMENT.GetSuitableStorageDeviceResponse.newBuilder();

      CapabilityFactory capability =
          new CapabilityFactory(request.getGlobalFileIdBytes());

      // A NON_ISOLATED session used only for reads; it is never committed and is closed by
      // try-with-resources.
      try (AccessSession access =
               metadataStore.openOnlineVolume(
                   capability.getVolumeUuidBytes(),
                   IsolationMode.NON_ISOLATED)) {
        InodeMetadata file = access.getFile(capability.getFileId());
        // A missing inode is reported as ENOENT; an existing directory or symlink fails the
        // argument check below instead.
        if (file == null) {
          throw new ErrorResponseException(errnoError(
              RPC.POSIXErrno.POSIX_ERROR_ENOENT,
              "file '" + request.getGlobalFileId() + "' does not exist"));
        }
        checkArgument(
            file.getFileType() == FileType.FILE,
            "file '" +
                request.getGlobalFileId() +
                "' does not point to a file, but a symlink or "
                + "directory (mode " +
                file.getMode() + ")");

        FileMetadata fileMetadata = access.getFileMetadata(capability.getFileId());
        // A file without a layout is also reported as ENOENT, the same as a missing file.
        if (fileMetadata.getFileLayout() == null) {
          throw new ErrorResponseException(errnoError(
              RPC.POSIXErrno.POSIX_ERROR_ENOENT,
              "file '" + request.getGlobalFileId() + "' does not exist"));
        }
        MRCDATAMODEL.FileLayout layout = fileMetadata.getFileLayout();
        // The spec is derived from the stored layout: whether the requested offset is 0, the
        // length of segment 0, and segment 1 if present. With a single segment, null is passed for
        // the second segment.
        FileLayoutSpec fileLayoutSpec =
            segmentLocator.createSegmentLayout(access.getStore(), file, null,
                request.getSegmentOffset() == 0,
                layout.getSegment(0)
                    .getLength(),
                layout.getSegmentCount() > 1 ?
                    layout.getSegment(1) : null);

        // The layout holder is copied for this call and again for the descriptor below, so each
        // receives its own copy.
        DeviceInfo device =
            deviceSelector.replaceStripeDevice(
                    fileLayoutSpec,
                    file,
                    fileMetadata.copyLayoutHolder(),
                    request.getSegmentOffset(),
                    request.getStripeNumber(),
                    request.getDeviceToBeReplaced(),
                    request.getFreeSpaceUpperBoundaryFraction(),
                    request.getPhysicalSize());

        // When no device is chosen, the response goes out without a device id or descriptor rather
        // than as an error.
        if (device != null) {
          long newDeviceId = device.getDeviceKey().getDeviceId();
          response.setDeviceId(newDeviceId);
          // The new device is added to the file's current layout device ids, so the descriptor
          // covers the old devices plus the replacement.
          Set<Long> storageDevices = fileMetadata.getLayoutKeys();
          storageDevices.add(newDeviceId);
          response.setFileStorageDescriptor(
                  replicaManager.buildFileStorageDescriptor(file, fileMetadata.copyLayoutHolder(), storageDevices));
        }
      }
      // Sent after the session is closed; the response holds only values copied out of it.
      sendResponse(rpcContext, response);
    } finally {
      timer.stop();
    }}

  @Override
  public void verifyPlacement(
      MRCMANAGEMENT.VerifyPlacementRequest request,
      RpcContext rpcContext) {
    BucketedTimer timer = latencyMetric.startTimer();
    try {

      // The replica manager builds the whole response message, which is passed on as is.
      Message response = replicaManager.verifyPlacement(
          request.getVolumeUuidBytes(),
          request.getStorageFileList(),
          request.getDeviceId());
      sendMessageResponse(rpcContext, response);
    } finally {
      timer.stop();
    }
  }

  @Override
  public void triggerVolumeCheckpoint(
      MRCMANAGEMENT.TriggerVolumeCheckpointRequest request,
      RpcContext rpcContext) throws ErrorResponseException {
    BucketedTimer timer = latencyMetric.startTimer();
    try {
      MRCMANAGEMENT.TriggerVolumeCheckpointResponse.Builder response =
          MRCMANAGEMENT.TriggerVolumeCheckpointResponse.newBuilder();
      // Unlike the other timed handlers, validation here runs inside the timed block.
      if (request.getVolumeUuid().isEmpty()) {
        throw new ErrorResponseException(ErrorResponses.invalidArguments("missing " +
            "volume UUID"));
      }
      // NoOpCallback means the reply below goes out right away and only acknowledges the request,
      // not a finished checkpoint.
      replicaManager.triggerCheckpoint(request.getVolumeUuidBytes(),
          NoOpCallback.instance());
      sendResponse(rpcContext, response);
    } finally {
      timer.stop();
    }
  }

  @Override
  public void resetAccounting(MRCMANAGEMENT.ResetAccountingRequest request,
                              RpcContext rpcContext)
      throws ErrorResponseException {
    // Always fails with NOT_IMPLEMENTED, whatever the request holds.
    throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED, "Not supported " +
        "anymore. Run ReaccountTask " +
        "instead.");
  }

  @Override
  public void getAccounting(MRCMANAGEMENT.GetAccountingRequest request,
                            RpcContext rpcContext) {

    allowOnlyServices(rpcContext);
    BucketedTimer timer = latencyMetric.startTimer();
    try {
      // Usages are gathered synchronously and all added to a single response.
      sendResponse(rpcContext, MRCMANAGEMENT.GetAccountingResponse.newBuilder()
          .addAllUsage(accountingController.collectVolumeUsages(Collections.emptyList())));
    } finally {
      timer.stop();
    }

  }

  @Override
  public void replaceStripes(MRCMANAGEMENT.ReplaceStripesRequest request,
                             RpcContext rpcContext) {
    allowOnlyServices(rpcContext);
    // No field checks happen here; ReplaceStripesCallback sends the reply.
    replicaManager.replaceStripes(request.getVolumeUuidBytes(), request.getFileId(),
        request.getSegmentOffset(), request.getStripeToReplaceList(), new ReplaceStripesCallback(this, rpcContext));
  }

  @Override
  @SneakyThrows
  public void createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest request,
                             RpcContext rpcContext) {
    ByteString volumeUuid = request.getVolumeUuidBytes();
    // Checks run in this order: required fields, then access, then the license, then the name
    // format.
    checkArgument(!ByteStrings.isNullOrEmpty(volumeUuid), "volumeUuid required");
    checkArgument(!ByteStrings.isNullOrEmpty(request.getNameBytes()),
            "snapshot name can not be empty");
    // For user requests the tenant is looked up from the stored volume before the permission
    // check.
    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext)
              .checkPermission(Permission.VOLUME_SNAPSHOT_CREATE, metadataStore.getTenantDomain(volumeUuid));
    } else {
      allowOnlyServices(rpcContext);
    }
    if (!FeatureConstants.FEATURE_SNAPSHOTS.isEnabled()) {
      throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED, "Metadata snapshots are " +
          "not enabled for the configured license");
    }
    // A '/' in the name is rejected, e.g. "daily/1" fails while "daily-1" passes.
    checkArgument(!request.getName().contains("/"),
        "'/' not allowed in snapshot name");

    MRCMANAGEMENT.VolumeSnapshot.Builder snapshot =
        MRCMANAGEMENT.VolumeSnapshot.newBuilder();

    // An ISOLATED session opened with a callback; the handler sends no reply itself. The callback
    // receives the snapshot builder before it is filled, so every field must be set before commit.
    try(AccessSession access =
            metadataStore.openOnlineVolumeWithCallback(volumeUuid,
                IsolationMode.ISOLATED,
                new CreateSnapshotCallback(this, snapshot, request, rpcContext))) {
      // Snapshots are refused on volumes whose store reports mirroring.
      if (access.getStore().hasMirroring()) {
        throw new ErrorResponseException(
            RPC.ErrorType.INVALID_ARGUMENTS,
            "Cannot create snapshot on mirrored volumes");
      }

      // An existing snapshot with the same name fails with ENTITY_EXISTS_ALREADY instead of being
      // overwritten.
      if (access.getSnapshot(request.getNameBytes()) != null) {
        throw new ErrorResponseException(
            RPC.ErrorType.ENTITY_EXISTS_ALREADY,
            "Snapshot " + request.getName() + " already exists");
      }
      // Volumes whose metadata layout is older than V6 are refused with ACCESS_DENIED.
      if (!MetadataLayout.isV6OrNewer(access.getMetadataLayoutVersion())) {
        throw new ErrorResponseException(
            RPC.ErrorType.ACCESS_DENIED, "Metadata of volume " + request.getVolumeUuid() + " has a legacy " +
            "2.x " +
            "format and must be converted before new snapshots can be created.");
      }
      // One timestamp serves both the creation time and the expiry, so the lifetime is measured
      // exactly from creation.
      final long currentTimestamp = Clock.currentTimeMillis();
      snapshot
          .setNameBytes(request.getNameBytes())
          .setVolumeUuidBytes(request.getVolumeUuidBytes())
          .setPinned(request.getPinned())
          .setCreatedAtTimestampMillis(currentTimestamp);
      // An empty comment is not written, so the field stays unset.
      if (!request.getCommentBytes().isEmpty()) {
        snapshot.setCommentBytes(request.getCommentBytes());
      }
      // A lifetime of 0 or less means no expiry. With creation at 1,000,000 ms and a lifetime of
      // 3600 s, deletion is due at 1,000,000 + 3,600,000 = 4,600,000 ms.
      if (request.getSnapshotLifetimeSeconds() > 0) {
        snapshot.setDeleteAfterTimestampMillis(currentTimestamp +
            request.getSnapshotLifetimeSeconds() * 1000);
      }
      // The snapshot is written, then committed, inside the session that carries the reply
      // callback.
      access.createSnapshot(snapshot);
      access.commit();
    }
  }

  @Override
  public void updateSnapshot(MRCMANAGEMENT.UpdateSnapshotRequest request,
                             RpcContext rpcContext) {
    ByteString volumeUuid = request.getVolumeUuidBytes();
    ByteString snapshotName = request.getNameBytes();

    // Same access pattern as createSnapshot, but with VOLUME_SNAPSHOT_MANAGE.
    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext)
          .checkPermission(Permission.VOLUME_SNAPSHOT_MANAGE, metadataStore.getTenantDomain(volumeUuid));
    } else {
      allowOnlyServices(rpcContext);
    }
    try(AccessSession access =
        metadataStore.openOnlineVolume(volumeUuid, IsolationMode.ISOLATED)) {
      access.verifySnapshotExists(snapshotName);
      // hasComment and hasPinned tell an absent field apart from its default; null tells the
      // session to leave that attribute unchanged, so pinned=false is applied only when it was
      // actually sent.
      access.updateVolumeAttr(snapshotName,
          request.hasComment() ? request.getCommentBytes() : null,
          request.hasPinned() ? request.getPinned() : null);
      access.commit();
    }
    // Sent only after the block ends, so a failed check or commit throws out of the method before
    // any reply.
    sendMessageResponse(rpcContext, MRCMANAGEMENT.UpdateSnapshotResponse.getDefaultInstance());
  }

  @Override
  public void deleteSnapshot(MRCMANAGEMENT.DeleteSnapshotRequest request,
                             RpcContext rpcContext)
      throws RetryableException, ErrorResponseException {
    ByteString volumeUuid = request.getVolumeUuidBytes();
    ByteString snapshotName = request.getNameBytes();

    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext)
          .checkPermission(Permission.VOLUME_SNAPSHOT_MANAGE, metadataStore.getTenantDomain(volumeUuid));
    } else {
      allowOnlyServices(rpcContext);
    }

    // Checking that the snapshot exists first turns an unknown name into that check's error rather
    // than the delete's.
    try(AccessSession access =
            metadataStore.openOnlineVolume(volumeUuid, IsolationMode.ISOLATED)) {
      access.verifySnapshotExists(snapshotName);
      access.deleteSnapshot(snapshotName);
      access.commit();
    } catch(Exception ex) {
      // the engine throws its errors undeclared (SneakyThrows)
      if (!(ex instanceof RetryableException)) throw ex;
      // A RetryableException is logged as a concurrent-access conflict and then rethrown
      // unchanged, so the caller still sees it as retryable.
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Deleting snapshot %s failed due to concurrent database access", request.getName());
      throw ex;
    }
    // Reached only when the delete committed.
    sendMessageResponse(rpcContext, MRCMANAGEMENT.DeleteSnapshotResponse.getDefaultInstance());
  }

  @Override
  public void listSnapshots(MRCMANAGEMENT.ListSnapshotsRequest request,
                            RpcContext rpcContext) {
    ByteString volumeUuid = request.getVolumeUuidBytes();

    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext)
              .checkPermission(Permission.VOLUME_SNAPSHOT_LIST, metadataStore.getTenantDomain(volumeUuid));
    } else {
      allowOnlyServices(rpcContext);
    }
    MRCMANAGEMENT.ListSnapshotsResponse.Builder response = MRCMANAGEMENT.ListSnapshotsResponse.newBuilder();
    // Read-only NON_ISOLATED session; a volume without snapshots yields an empty list, not an
    // error.
    try(AccessSession access =
            metadataStore.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
      for(MRCMANAGEMENT.VolumeSnapshot snapshot : access.getSnapshots()) {
        response.addSnapshot(snapshot);
      }
    }
    sendResponse(rpcContext, response);
  }

  @Override
  public void getEffectiveVolumeConfiguration(
      MRCMANAGEMENT.GetEffectiveVolumeConfigurationRequest request,
      RpcContext rpcContext) {
    // Read straight from the volume's backend policy engine, without opening a session or checking
    // access.
    VOLUMECONFIGURATION.VolumeConfiguration config =
            metadataStore.getDeviceManager().getBackend(request.getVolumeUuidBytes()).getPolicyEngine().getVolumeConfiguration();

    sendResponse(rpcContext, MRCMANAGEMENT.GetEffectiveVolumeConfigurationResponse.newBuilder()
            .setConfiguration(config));
  }

  @Override
  @SneakyThrows
  public void createMirroredVolume(MRCMANAGEMENT.CreateMirroredVolumeRequest request,
                                   RpcContext rpcContext) {
    // The license is checked before the permission, so an unlicensed cluster refuses every caller
    // the same way.
    if (!FeatureConstants.FEATURE_ASYNC_REPLICATION.isEnabled()) {
      throw new ErrorResponseException(RPC.ErrorType.ACCESS_DENIED, "Asynchronous " +
          "replication / mirroring is not enabled for the " +
          "configured " +
          "license");
    }
    // This permission check has no tenant scope, unlike the tenant-scoped checks elsewhere.
    authorizer.authorize(rpcContext)
            .checkPermission(Permission.VOLUME_MIRROR_CREATE);

    MRCMANAGEMENT.CreateMirroredVolumeResponse.Builder response = MRCMANAGEMENT.CreateMirroredVolumeResponse.newBuilder();
    try {
      // Replica device ids are turned into a set, so duplicates collapse, as in createVolume.
      metadataStore.createMirrorVolume(request.getVolumeUuidBytes(),
          request.getTenantIdBytes(),
          Sets.newHashSet(request.getReplicaDeviceIdList()),
          request.getRemoteVolumeUuid(),
          request.getOBSOLETERemoteRegistryTargetList(),
              request.getExternalStorageLocationUuidBytes());
    } catch (Exception e) {
      // the engine throws its errors undeclared (SneakyThrows)
      if (!(e instanceof ErrorResponseException)) throw e;
      Logging.logMessage(Logging.LEVEL_WARN, this, "Could not create mirrored volume: %s",
          e.getMessage());
      throw e;
    }
    // The response carries no fields; it only confirms creation.
    sendResponse(rpcContext, response);
  }

  @Override
  @SneakyThrows
  public void disconnectMirroredVolume(MRCMANAGEMENT.DisconnectMirroredVolumeRequest request,
                                       RpcContext rpcContext) {
    authorizer.authorize(rpcContext)
            .checkPermission(Permission.VOLUME_MIRROR_DISCONNECT);
    // Replies through rpcContext directly, so a failure while sending propagates instead of being
    // logged as in sendMessageResponse.
    metadataStore.getDeviceManager().getBackend(request.getVolumeUuidBytes()).stopMirroring(true);
    rpcContext.sendResponse(
        MRCMANAGEMENT.DisconnectMirroredVolumeResponse.getDefaultInstance(), null);
  }

  @Override
  public void forgetOrphanedFile(MRCMANAGEMENT.ForgetOrphanedFileRequest request,
                                 RpcContext rpcContext) {
    allowOnlyServices(rpcContext);
    checkArgument(!request.getVolumeUuidBytes().isEmpty(), "invalid volume id");
    // File and directory ids must be positive; 0, the unset default, is rejected.
    checkArgument(request.getFileOrDirectoryId() > 0, "invalid file or directory id");

    // ForgetOrphanedFileCallback sends the reply.
    replicaManager.forgetOrphanedFile(request.getVolumeUuidBytes(),
        request.getFileOrDirectoryId(), true,
        new ForgetOrphanedFileCallback(this, rpcContext));
  }

  @Override
  public void setVolumeMode(MRCMANAGEMENT.SetVolumeModeRequest request,
                            RpcContext rpcContext) {
    // Authorization runs before the argument checks here, so an unauthorized caller is refused
    // even when the request is malformed.
    authorizer.authorize(rpcContext).checkPermission(Permission.VOLUME_MODE_SET);
    checkArgument(!request.getVolumeUuidBytes().isEmpty(), "invalid volume uuid");
    checkArgument(request.hasMode(), "no mode");

    try (AccessSession access =
        metadataStore.openOnlineVolume(request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      // The mode is set together with the configured metadata layout version, inside an ISOLATED
      // session that is committed before it closes.
      access.setVolumeMode(request.getMode(), true,
          MetadataLayout.getConfiguredLayoutVersion());
      access.commit();
    }
    // Logged only after the commit succeeded.
    Logging.logMessage(Logging.LEVEL_INFO, this, "Setting volume %s to %s",
        request.getVolumeUuid(), request.getMode());
    rpcContext.sendResponse(MRCMANAGEMENT.SetVolumeModeResponse.getDefaultInstance(), null);
  }

  @Override
  public void getVolumeMode(MRCMANAGEMENT.GetVolumeModeRequest request,
                            RpcContext rpcContext) {
    authorizer.authorize(rpcContext).checkPermission(Permission.VOLUME_MODE_GET);
    checkArgument(request.hasVolumeUuid() && !request.getVolumeUuidBytes().isEmpty(),
                  "invalid volume uuid");
    try (AccessSession access =
        metadataStore.openOnlineVolume(request.getVolumeUuidBytes(),
            IsolationMode.NON_ISOLATED)) {
      // The reply is sent while the session is still open, because the mode is read from it.
      rpcContext.sendResponse(MRCMANAGEMENT.GetVolumeModeResponse.newBuilder()
              .setMode(access.getVolumeMode()).build(), null);
    }
  }

  @Override
  public void streamAccounting(
      MRCMANAGEMENT.StreamAccountingRequest request, RpcContext rpcContext) {
    allowOnlyServices(rpcContext);
    // The streamer owns the RPC context from here on, so this method sends nothing.
    accountingStreamer.startStream(request.getStreamId(), rpcContext);
  }

  @Override
  @SneakyThrows
  public void getFileMetadataDump(
      MRCMANAGEMENT.GetFileMetadataDumpRequest request, RpcContext rpcContext) {
    authorizer.authorize(rpcContext)
            .checkPermission(Permission.FILE_METADATA_GET);
    checkArgument(!request.getVolumeUuidBytes().isEmpty(), "request is missing volume UUID");
    // Either a file id or a path must be given.
    checkArgument((!request.getFilePathBytes().isEmpty()) ||
            request.getFileId() > 0, "request is missing file ID or path");

    MRCMANAGEMENT.GetFileMetadataDumpResponse.Builder response =
            MRCMANAGEMENT.GetFileMetadataDumpResponse.newBuilder();

    final ByteString volumeUuid = request.getVolumeUuidBytes();
    try (AccessSession access =
             metadataStore.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {

      // A positive file id takes precedence; the path is resolved only when the id is 0 or less.
      long begin = request.getFileId();
      // without a file id, the file is looked up by its path
      if (begin <= 0) {
        try {
          PathConstants path = new PathConstants(volumeUuid, request.getFilePathBytes());
          ResolvedPath rp = new ResolvedPath(access, path, null);
          // Fails with an ErrorResponseException when any part of the path is missing.
          rp.ensureExists();
          begin = rp.getFile().getId();
        } catch(ErrorResponseException ex) {
          // The assert only runs when assertions are enabled; either way, every
          // ErrorResponseException from the lookup is turned into ENTITY_NOT_FOUND naming the path
          // and volume.
          assert (ex.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) : "Unexpected exception " + ex;
          throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "File %s not found in volume %s",
                  request.getFilePath(), volumeUuid.toStringUtf8());
        }
      }
      // An id with no inode produces a response without a dump rather than an error.
      InodeMetadata inode = access.getFile(begin);

      if (inode != null) {
        MRCMANAGEMENT.FileMetadataDump.Builder b =
                MRCMANAGEMENT.FileMetadataDump.newBuilder();

        // The static metadata is included as protobuf text format, next to the file's path in the
        // volume.
        b.setFileId(begin)
                .setVolumeUuidBytes(volumeUuid)
                .setFilePathBytes(access.getPath(inode))
                .setFileMetadata(TextFormat.printToString(inode.toFileMetadata()));

        MRCDATAMODEL.DynamicFileMetadata metadata = access.getFileMetadata(begin).buildMetadata();
        b.setDynamicFileMetadata(metadata);
        // The dynamic metadata goes out twice, once as a structured message and once as text in
        // the OBSOLETE field, so readers of either field get it.
        b.setOBSOLETEDynamicFileMetadata(TextFormat.printToString(metadata));
        response.setFileMetadataDump(b);
      }
    }
    sendResponse(rpcContext, response);
  }

  /**
   * Builds the message and hands it to sendMessageResponse, so it gets the same error handling.
   */
  private void sendResponse(RpcContext rpcContext,
                            Message.Builder message) {
    sendMessageResponse(rpcContext, message.build());
  }

  private void sendMessageResponse(RpcContext rpcContext, Message message) {
    try {
      // Any Throwable while sending is logged and swallowed, so a failed reply never propagates
      // back into the handler; the handlers that call rpcContext.sendResponse directly do not get
      // this.
      rpcContext.sendResponse(message, null);
    } catch (Throwable t) {
      Logging.logError(Logging.LEVEL_ERROR, this, t);
    }
  }

  @Override
  public void resolveFilePath(MRCMANAGEMENT.ResolveFilePathRequest request,
                              RpcContext rpcContext) {

    // User requests need FILE_RESOLVE_PATH, without a tenant scope; other callers must be
    // services.
    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext)
              .checkPermission(Permission.FILE_RESOLVE_PATH);
    } else {
      allowOnlyServices(rpcContext);
    }

    MRCMANAGEMENT.ResolveFilePathResponse.Builder response =
            MRCMANAGEMENT.ResolveFilePathResponse.newBuilder();

    ByteString volumeUuid = request.getVolumeUuidBytes();
    try (AccessSession access =
                 metadataStore.openOnlineVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
      // The path description is produced while the read-only session is open.
      response.setFileBytes(access.describeFilePath(request.getFileId()));
    }
    sendResponse(rpcContext, response);
  }

  @Override
  public void unregisterVolumeMirror(
      MRCMANAGEMENT.UnregisterVolumeMirrorRequest request, RpcContext rpcContext) {
    // User requests are checked for VOLUME_MIRROR_DISCONNECT in the local volume's tenant.
    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext).checkPermission(
          Permission.VOLUME_MIRROR_DISCONNECT, metadataStore.getTenantDomain(request.getVolumeUuidBytes()));
    } else {
      allowOnlyServices(rpcContext);
    }
    // The unregister operation runs as a transaction on the local volume, with the mirror's UUID
    // as its argument.
    metadataStore.runTransaction(request.getVolumeUuidBytes(), new UnregisterMirrorOperation(request.getMirrorVolumeUuidBytes()));
    Logging.logMessage(Logging.LEVEL_INFO, this, "Unrregistered mirror %s as mirror of local volume %s",
        request.getMirrorVolumeUuid(), request.getVolumeUuid());
    rpcContext.sendResponse(MRCMANAGEMENT.UnregisterVolumeMirrorResponse.getDefaultInstance(), null);
  }

  @Override
  public void updateVolumeMirrorRegistration(
      MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest request, RpcContext rpcContext) {
    allowOnlyServices(rpcContext);
    // The confirmed LSN is converted from the management type to the data model type before
    // registration.
    metadataStore.registerMirror(
        request.getVolumeUuidBytes(),
        request.getMirrorVolumeUuidBytes(),
        request.getMirrorClusterUuidBytes(),
        toDataModelLogSequenceNumber(request.getConfirmSourceLsn())
    );
    rpcContext.sendResponse(MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse.getDefaultInstance(), null);
  }

  /**
   * Copies only the epoch and sequence numbers; a null input gives null.
   */
  private static MRCDATAMODEL.LogSequenceNumber toDataModelLogSequenceNumber(
      MRCMANAGEMENT.LogSequenceNumber lsn) {
    if (lsn == null) {
      return null;
    }
    return MRCDATAMODEL.LogSequenceNumber.newBuilder()
        .setEpochNo(lsn.getEpochNo())
        .setSequenceNo(lsn.getSequenceNo())
        .build();
  }

  /**
   * Reverse copy of the same two fields, used for each mirror listed by listVolumeMirrors.
   */
  private static MRCMANAGEMENT.LogSequenceNumber toManagementLogSequenceNumber(
      MRCDATAMODEL.LogSequenceNumber lsn) {
    return MRCMANAGEMENT.LogSequenceNumber.newBuilder()
        .setEpochNo(lsn.getEpochNo())
        .setSequenceNo(lsn.getSequenceNo())
        .build();
  }

  @Override
  public void listVolumeMirrors(MRCMANAGEMENT.ListVolumeMirrorsRequest request, RpcContext rpcContext) {
    if (authorizer.isUserRequest(rpcContext)) {
      authorizer.authorize(rpcContext)
          .checkPermission(Permission.VOLUME_MIRROR_LIST, metadataStore.getTenantDomain(request.getVolumeUuidBytes()));
    } else {
      allowOnlyServices(rpcContext);
    }

    // The destinations come from the volume's backend, not from a session.
    Collection<MRCDATAMODEL.AsyncReplicationDestination> dests =
        metadataStore.getDeviceManager().getBackend(
            request.getVolumeUuidBytes()).listReplicas(null);
    MRCMANAGEMENT.ListVolumeMirrorsResponse.Builder response = MRCMANAGEMENT.ListVolumeMirrorsResponse.newBuilder();
    // One entry per destination, each repeating the local volume UUID from the request: two
    // destinations give two mirror entries, and none gives an empty list.
    for(MRCDATAMODEL.AsyncReplicationDestination dst : dests) {
      response.addVolumeMirror(MRCMANAGEMENT.VolumeMirror.newBuilder()
          .setVolumeUuidBytes(request.getVolumeUuidBytes())
          .setMirrorVolumeUuidBytes(dst.getDestinationVolumeUuidBytes())
          .setMirrorClusterUuidBytes(dst.getDestinationClusterUuidBytes())
          .setLastSeenTimestampMillis(dst.getLastSeenMillis())
          .setConfirmedSourceLsn(
              toManagementLogSequenceNumber(dst.getAcknowledgedLsn())));
    }
    rpcContext.sendResponse(response.build(), null);
  }
}
