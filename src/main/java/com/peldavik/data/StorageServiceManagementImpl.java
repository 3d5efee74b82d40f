/*
 * Serves storage management RPCs for a set of local storage devices keyed by device id: object
 * scrubbing, file metadata, object repair, replica deletion and stripe metadata dumps. Every
 * handler restricts callers to services. Four of the five then resolve the target device through
 * findDevice, which sends its own error reply on failure, and hand the work plus a reply handler
 * to the device's chunk store or lease manager. Per-operation in-flight counters and latency
 * instances come from shared static metrics; sendResponse and sendErrorResponse decrement a
 * counter when a reply goes out. Repair fetches the object from the first other replica through a
 * replication client.
 */
package com.peldavik.data;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.google.common.base.Preconditions;
import com.google.protobuf.Message;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.DeviceDirectory;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageOperations;
import com.peldavik.data.metadata.StripeMetadataDumper;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.BufferHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.CheckObjectRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.DeleteReplicaRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetFileMetadataRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.RepairObjectRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENTServiceSkeleton;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReadObjectRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReadObjectResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class StorageServiceManagementImpl extends STORAGESERVICEMANAGEMENTServiceSkeleton {
  /**
   * Static metrics shared by every instance. Each constructor call takes from them a per-operation
   * latency instance and an in-flight counter, labelled by the ManagementOperation name.
   */
  public static final LatencyMetric maintenanceLatency =
      new LatencyMetric(
          "/data/maintenance",
          "total latency of maintenance operations",
          LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
  public static final GaugeMetric managementOperationsInFlight =
      new GaugeMetric(
          "/data/management_operations_in_flight",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "number of storage operations qualified by type currently in flight");

  private static final long timeoutMillis = 600000;
  private final ServiceClientFactory connectionProvider;
  private final Executor executor;

  /**
   * Raw map from device id to StorageDevice. Lookups pass a long, which boxes to Long, so a device
   * is found only if its key is a Long.
   */
  private final Map devices;

  /**
   * In-flight counters, one per operation. They are incremented when work starts and decremented
   * through sendResponse, sendErrorResponse, or the explicit decrements in getStripeMetadataDump.
   */
  final Counter repairObjectTimer;
  final Counter getMetadataTimer;
  final Counter deleteReplicaTimer;
  private final Counter dumpMetadataTimer;

  /**
   * Latency instances; start() yields the HistogramTimer that is passed to reply handlers or
   * stopped locally.
   */
  private final LatencyMetricInstance deleteReplicaMetric;
  private final LatencyMetricInstance dumpMetadataMetric;
  private final LatencyMetricInstance getMetadataMetric;
  private final LatencyMetricInstance repairObjectMetric;

  private static final String colonSeparator = ":";
  private static final String hashSeparator = "#";
  private static final String commaSeparator = ",";
  public static final int defaultErrorCode = -20;

  public StorageServiceManagementImpl(
      Map devices, ServiceClientFactory connectionProvider, Executor executor) {
    Preconditions.checkNotNull(devices);
    this.devices = devices;
    this.connectionProvider = connectionProvider;
    this.executor = executor;

    deleteReplicaTimer = managementOperationsInFlight.counter(ManagementOperation.DELETE_REPLICA.toString());
    deleteReplicaMetric = maintenanceLatency.instanceFor(ManagementOperation.DELETE_REPLICA.toString());

    dumpMetadataTimer = managementOperationsInFlight.counter(ManagementOperation.DUMP_METADATA.toString());
    dumpMetadataMetric = maintenanceLatency.instanceFor(ManagementOperation.DUMP_METADATA.toString());

    getMetadataTimer = managementOperationsInFlight.counter(ManagementOperation.GET_METADATA.toString());
    getMetadataMetric = maintenanceLatency.instanceFor(ManagementOperation.GET_METADATA.toString());

    repairObjectTimer = managementOperationsInFlight.counter(ManagementOperation.REPAIR_OBJECT.toString());
    repairObjectMetric = maintenanceLatency.instanceFor(ManagementOperation.REPAIR_OBJECT.toString());
  }

  @Override
  public void checkObject(
      STORAGESERVICEMANAGEMENT.CheckObjectRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);

    // Both sizes must be positive before a BlockMetadataRecord is built from the format for the
    // scrub.
    ErrorResponses.checkArgument(
        request.hasOnDiskFormat(), "on-disk format missing");
    ErrorResponses.checkArgument(
        request.getOnDiskFormat().getBlockSizeBytes() > 0,
        "on-disk format has invalid block size");
    ErrorResponses.checkArgument(
        request.getOnDiskFormat().getObjectSizeBytes() > 0,
        "on-disk format has invalid object size");

    // When findDevice returns null it has already sent the error reply, so the handler only
    // returns.
    StorageDevice device = findDevice(request.getDeviceId(), context);
    if (device == null) {
      return;
    }

    // The scrub result reaches the caller through CheckObjectCallback. This operation uses no
    // in-flight counter and no latency timer.
    device
        .getChunkStore()
        .getReadHandler()
        .scrubObject(
            device,
            request.getStorageFileId(),
            request.getObjectNumber(),
            new BlockMetadataRecord(request.getOnDiskFormat()),
            new CheckObjectCallback(this, context));
  }

  /** Operation: getFileMetadata Purpose: Gathers metadata for a specified file */
  @Override
  public void getFileMetadata(
      STORAGESERVICEMANAGEMENT.GetFileMetadataRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);
    ErrorResponses.checkArgument(
        !request.getStorageFileIdBytes().isEmpty(), "storage file id missing");

    // Timing starts before the device lookup, so the lookup is included in the measured latency.
    HistogramTimer timer = getMetadataMetric.start();

    StorageDevice device = findDevice(request.getDeviceId(), context);
    if (device == null) {
      return;
    }
    getMetadataTimer.increment();
    // Casting ExecutionContext.current() to Task requires this handler to run on a Task's
    // execution context; otherwise the cast throws ClassCastException.
    device
        .getChunkStore()
        .writeFileMetadata(
            request.getStorageFileId(),
            request.getPersistentFormat(),
            new GetFileMetadataHandler(this, context, timer),
            ((Task) ExecutionContext.current()).getContext());
  }

  @Override
  public void repairObject(
      STORAGESERVICEMANAGEMENT.RepairObjectRequest request, RpcContext context) {
    // These checks run before the access check and outside the try block. Their failures therefore
    // bypass sendErrorResponse and leave the in-flight counter untouched.
    ErrorResponses.checkArgument(request.getObjectVersion() > 0, "objectVersion must be > 0");
    ErrorResponses.checkArgument(
        !request.getStorageFileIdBytes().isEmpty(), "storage file id missing");
    ErrorResponses.checkArgument(request.hasReplicaSet(), "replica set missing");
    ErrorResponses.checkArgument(request.hasOnDiskFormat(), "on-disk format missing");
    ErrorResponses.checkArgument(
        request.getOnDiskFormat().getBlockSizeBytes() > 0,
        "on-disk format has invalid block size");
    ErrorResponses.checkArgument(
        request.getOnDiskFormat().getObjectSizeBytes() > 0,
        "on-disk format has invalid object size");

    ServiceAccessControl.allowOnlyServices(context);

    HistogramTimer timer = repairObjectMetric.start();

    OpenFileRef fileRef = null;
    try {
      StorageDevice device = findDevice(request.getDeviceId(), context);
      if (device == null) {
        return;
      }

      repairObjectTimer.increment();

      // Uses the request's device id when it is present, otherwise the resolved device's
      // configured id.
      long localDeviceID =
          request.hasDeviceId() ? request.getDeviceId() : device.getConfig().getDeviceId();

      // All replicas except the local one may provide a valid copy.
      List<DeviceTarget> candidates = new ArrayList<DeviceTarget>();
      // Example: a replica set of [3, 7, 9] with local id 7 yields candidates [3, 9] in that
      // order. A set holding only the local id yields an empty list, which readBrokenObject
      // reports as entity not found.
      for (long replicaID : request.getReplicaSet().getDeviceIdList()) {
        if (localDeviceID == replicaID) {
          continue;
        }
        DeviceTarget target =
            new DeviceTarget(replicaID, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
        candidates.add(target);
      }

      // The file is opened on the current task's context. From this point on, any thrown exception
      // must close the ref, and the catch block does that.
      fileRef =
          device
              .getLeaseManager()
              .openFile(
                  request.getStorageFileIdBytes(),
                  request.getOnDiskFormat(),
                  request.getReplicaSet(),
                  ((Task) ExecutionContext.current()).getContext());

      // On success the ref stays open and is handed to RepairObjectCallback together with the
      // device, context and timer.
      final OpenFileRef openedRef = fileRef;
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "repairObject (f:%s)", openedRef.getFile().getFileId());
      readBrokenObject(
          request.getObjectNumber(),
          request.getObjectVersion(),
          candidates,
          fileRef.getFile(),
          new RepairObjectCallback(this, request, openedRef, device, context, timer));
    } catch (Throwable e) {
      // fileRef is still null if the failure came before or during openFile, and then there is
      // nothing to close.
      if (fileRef != null) {
        fileRef.close();
      }
      // Sends the failure to the caller and decrements repairObjectTimer, matching the increment
      // made once the device was found.
      sendErrorResponse(e, context, repairObjectTimer);
    }
  }

  void readBrokenObject(
      long objectNumber,
      long objectVersion,
      List replicas,
      ReplicatedFile openFile,
      Callback callback) {
    // With no remote candidates there is nothing to read from. The callback fails with entity not
    // found and no RPC is issued.
    if (replicas.isEmpty()) {
      callback.onFailure(ErrorResponses.entityNotFound("No valid copy of the broken object could be retrieved."));
      return;
    }

    // Only the first replica in the list is queried. The request carries the open file's id,
    // format and replica set, and asks for an object version of at least objectVersion.
    STORAGESERVICEREPLICATION.ReadObjectRequest request =
        STORAGESERVICEREPLICATION.ReadObjectRequest.newBuilder()
            .setFileId(openFile.getFileId())
            .setOnDiskFormat(openFile.getLockManager().getOnDiskFormat())
            .setReplicaSet(openFile.getReplicaSet())
            .setMinimumObjectVersion(objectVersion)
            .setObjectNumber(objectNumber)
            .setDeviceId(((DeviceTarget) replicas.get(0)).getDeviceId())
            .build();

    // The default ReadObjectResponse instance tells the control which message type to parse. The
    // reply is processed on the executor by ResumeTaskVisitor, which also receives the whole
    // replica list and the callback.
    RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.ReadObjectResponse.getDefaultInstance());
    control.setExecutorListener(
        executor,
        new ResumeTaskVisitor(
            this, openFile, request, objectNumber, callback, replicas, objectVersion));
    connectionProvider
        .createFifoReplicationClient((DeviceTarget) replicas.get(0))
        .readObject(request, control, (int) openFile.getLockManager().getObjectSizeBytes());
  }

  void checkObjectOnDevice(
      long objectNumber,
      ChunkBuffer objectData,
      ReplicatedFile openFile,
      StorageOperations device,
      Callback callback) {
    // Building the ObjectWrite can fail with an ErrorResponseException. That failure is passed to
    // the callback instead of being thrown.
    ObjectWrite objectWrite;
    try {
      objectWrite =
          new ObjectWrite(
              objectNumber,
              objectData.getBlockMetadata(),
              openFile.getLockManager(),
              objectData.getBuffer());
    } catch (ErrorResponseException ex) {
      callback.onFailure(ex.getErrorResponse());
      return;
    }
    // Writes the fetched data to the device with deferred execution. The payload is a view of the
    // object's buffer, or null when there is no buffer, and EC commit options are attached only
    // when the data carries a commit id. The outcome goes to ReplaceObjectDataHandler, which is
    // given the original callback and the object number.
    device.writeBlock(
        openFile,
        objectWrite,
        -1,
        false,
        true,
        false,
        false,
        false,
        false,
        0,
        objectData.getBuffer() == null ? null : objectData.getBuffer().createViewBuffer(),
        objectData.hasCommitId() ? new EcCommitOptions(objectData.getObjectCommitId()) : null,
        0,
        new ReplaceObjectDataHandler(this, callback, objectNumber),
        ExecutionPolicy.deferred());
  }

  @Override
  public void deleteReplica(
      STORAGESERVICEMANAGEMENT.DeleteReplicaRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);

    HistogramTimer timer = deleteReplicaMetric.start();

    StorageDevice device = findDevice(request.getDeviceId(), context);
    if (device == null) {
      return;
    }
    // Rejects the request when the local device's id is still in the new replica set; for example,
    // a new set of [4, 5] on device 5 is refused.
    ErrorResponses.checkArgument(!request.getNewReplicaSet()
            .getDeviceIdList().contains(device.getConfig().getDeviceId()), "Local replica (deleted) is " +
            "part of new replica set: " + request.getNewReplicaSet().getDeviceIdList() + " contains " + device.getConfig().getDeviceId());
    ErrorResponses.checkArgument(
        request.hasNewReplicaSet() && request.hasStorageFileId() && request.hasPersistentFormat(),
        "Required message field missing");

    // Counted only after every check passes, because an argument failure above throws before the
    // increment.
    deleteReplicaTimer.increment();

    device
        .getLeaseManager()
        .blacklistLocalReplica(
            request.getStorageFileIdBytes(),
            request.getPersistentFormat(),
            request.getNewReplicaSet(),
            new DeleteReplicaHandler(this, context, timer),
            ((Task) ExecutionContext.current()).getContext());
  }

  /**
   * Resolves a device, or sends the error reply itself and returns null, so callers must return
   * without replying. Rejections happen in this order: an id of 0 as invalid arguments, an id
   * missing from the map as UNKNOWN_RPC_TARGET, and a device whose checkAccess returns an error
   * response, which is forwarded as-is.
   */
  private StorageDevice findDevice(long desiredDeviceId, RpcContext context) {
    if (desiredDeviceId == 0) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Invalid request with missing/empty device uuid: %d",desiredDeviceId);
      }
      RPC.RPCHeader.ErrorResponse invalidDeviceUuid =
          ErrorResponses.invalidArguments("Invalid request with missing/empty device id.");
      context.sendErrorResponse(invalidDeviceUuid);
      return null;
    }

    StorageDevice requestedDevice = (StorageDevice) devices.get(desiredDeviceId);
    if (requestedDevice == null) {
      if (Logging.isDebug()) {
        Logging.logMessage(
            Logging.LEVEL_DEBUG, this, "request for unknown storage device %d", desiredDeviceId);
      }
      RPC.RPCHeader.ErrorResponse invalidDeviceUuid =
          ErrorResponses.getErrorResponse(
              RPC.ErrorType.UNKNOWN_RPC_TARGET,
              "Requested device "
                  + desiredDeviceId
                  + " is not registered with this service.");
      context.sendErrorResponse(invalidDeviceUuid);
      return null;
    }

    RPC.RPCHeader.ErrorResponse accessCheckFailure = requestedDevice.checkAccess();
    if (accessCheckFailure != null) {
      if (Logging.isDebug()) {
        Logging.logMessage(
            Logging.LEVEL_DEBUG,
            this,
            "request not dispatched to storage device %s, because %s",
            requestedDevice.getConfig(),
            accessCheckFailure.getErrorMessage());
      }
      context.sendErrorResponse(accessCheckFailure);
      return null;
    }
    return requestedDevice;
  }

  @Override
  public void getStripeMetadataDump(
      STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);
    try {
      // Requires a non-empty volume uuid, positive file and device ids, and a segment offset and
      // stripe number that are present. A failure here happens before the timer or counter starts
      // and is rethrown by the outer catch.
      ErrorResponses.checkArgument(
          !request.getVolumeUuidBytes().isEmpty()
              && (request.getFileId() > 0)
              && request.hasSegmentStartOffset()
              && request.hasStripeNumber()
              && request.getDeviceId() > 0,
          "Required message field missing");

      HistogramTimer timer = dumpMetadataMetric.start();

      StringBuilder stripeMetadataDump = new StringBuilder();
      try {
        // The counter is raised before the device lookup, so each early exit below decrements it
        // itself, since sendResponse is not reached on those paths.
        dumpMetadataTimer.increment();
        long deviceId = request.getDeviceId();
        // The device is read straight from the map, so this handler skips findDevice and its
        // access check.
        StorageDevice device = (StorageDevice) devices.get(deviceId);
        if (device == null) {
          dumpMetadataTimer.decrement();
          context.sendErrorResponse(
              ErrorResponses.getErrorResponse(
                  RPC.ErrorType.UNKNOWN_RPC_TARGET,
                  "Requested device " + deviceId + " is not registered with this service."));
          return;
        }
        DeviceDirectory metadataStore = device.getDeviceDirectory();
        StripeMetadataDumper.dump(
            request.getVolumeUuid(),
            request.getFileId(),
            request.getSegmentStartOffset(),
            request.getStripeNumber(),
            deviceId,
            metadataStore,
            stripeMetadataDump,
            false,
            request.getIncludeObjectBlockDumps());

      } catch (IOException e) {
        // A partial dump is still returned as a success, with the error text appended at its end.
        // Only an empty dump becomes an ENTITY_UNREADABLE error.
        if (stripeMetadataDump.length() > 0) {
          stripeMetadataDump.append("INCOMPLETE DUE TO ERROR: " + e);
        } else {
          dumpMetadataTimer.decrement();
          throw new ErrorResponseException(RPC.ErrorType.ENTITY_UNREADABLE, e);
        }
      } finally {
        // Stops the latency timer on every path out of the inner try, including the unknown-device
        // return and the thrown error.
        timer.stop();
      }

      // sendResponse decrements dumpMetadataTimer after sending, which balances the count on the
      // success path.
      sendResponse(
          context,
          STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpResponse.newBuilder()
              .setStripeMetadataDump(stripeMetadataDump.toString())
              .build(),
          null,
          dumpMetadataTimer);
    } catch (Throwable t) {
      // Rethrows everything unchanged, including any ErrorResponseException from the checks,
      // without declaring checked exceptions.
      throw sneakyThrow(t);
    }
  }

  /**
   * Static so that reply callbacks can call it as well. A payload, if present, is sent as a
   * one-element list. Send failures are logged rather than thrown, and a non-null counter is
   * decremented in every case.
   */
  static void sendResponse(
      RpcContext context, Message responseHeader, ReusableBuffer responsePayload,
      Counter inFlightCounter) {
    try {
      context.sendResponse(
          responseHeader,
          responsePayload == null ? null : Collections.singletonList(responsePayload));
    } catch (Exception e) {
      Logging.logError(Logging.LEVEL_ERROR, null, e);
    } finally {
      if (inFlightCounter != null) {
        inFlightCounter.decrement();
      }
    }
  }

  /**
   * An ErrorResponseException already carries the response to send. Any other throwable is logged
   * and reported as an internal error using its toString text. The counter must not be null,
   * because it is decremented in every case.
   */
  private void sendErrorResponse(Throwable failure, RpcContext context, Counter opsInFightStat) {
    try {
      if (failure instanceof ErrorResponseException) {
        context.sendErrorResponse(((ErrorResponseException) failure).getErrorResponse());
      } else {
        Logging.logError(Logging.LEVEL_ERROR, this, failure);
        String errorString = failure.toString();
        context.sendErrorResponse(ErrorResponses.internalError(errorString));
      }
    } catch (Exception e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e);
    } finally {
      opsInFightStat.decrement();
    }
  }

  static final BufferHandler createHandler(DeviceProfiles storage) {
    return new RequestDispatcher(storage);
  }

  /**
   * The unchecked cast lets a checked throwable escape unwrapped and undeclared. The return type
   * only lets callers write throw sneakyThrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
