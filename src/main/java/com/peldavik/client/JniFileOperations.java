/*
 * Binds a task's path string, priority and long-running-operation tracker once and forwards each
 * file or directory mutation to the owning MaintenanceJniClient with those values prepended, so
 * callers pass only per-call arguments. Only the two queue calls pass the priority; the schedule
 * calls pass the path and tracker alone. queueUpdateFileSize wraps the caller's callback so it
 * receives a file size instead of the raw response. clearCache cancels the owner's work under the
 * same path, and ERROR_TYPES_RETRYABLE groups the error types treated as retryable.
 */
package com.peldavik.client;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL.openResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.statusserver.StatusProvider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Realizes the methods which operate of files as the scheduled JNI Operations used in
 * MaintenanceJniClient.
 */
public class JniFileOperations {

  private final int priority;
  private final String path;
  private final LongRunningOperationTracker storage;
  private final MaintenanceJniClient owner;

  /**
   * The task's run id becomes the path string passed to every owner call and to cancelTask.
   */
  public JniFileOperations(MaintenanceTask maintenanceTask, MaintenanceJniClient owner) {
    this(maintenanceTask.getTaskRunId(), maintenanceTask.getTaskDescriptor().getTaskPriority(),
        maintenanceTask.getProgressTracker().getLongRunningOperations(), owner);
  }

  public JniFileOperations(String path, int priority, LongRunningOperationTracker storage,
      MaintenanceJniClient owner) {
    this.path = path;
    this.priority = priority;
    this.storage = storage;
    this.owner = owner;
  }

  /**
   * The owning client itself serves as the status provider.
   */
  public StatusProvider getStatusProvider() {
    return owner;
  }

  public void queueEcRebuildState(MRCLOWLEVEL.openResponse open, ByteString parentId, long parentVersion, long nameVersion,
      Callback callback) {
    owner.queueEcRebuildState(path, priority, storage, open, parentId, parentVersion, nameVersion, callback);
  }

  /**
   * Queues an update for the filesize.
   * Calls callback.onSuccess with the validated file size.
   */
  public void queueUpdateFileSize(
      MRCLOWLEVEL.openResponse open,
      ByteString parentId,
      long parentVersion,
      Callback callback) {
    // The wrapper hands the delegate only the long file size from the response; errors pass
    // through unchanged.
    owner.queueUpdateFileSize(path, priority, storage, open, parentId, parentVersion,
        new ValidateFileSizeCallback(this, callback));
  }

  /**
   * The parameter path shadows the field: this.path is the bound task path, while the parameter is
   * forwarded as a separate argument.
   */
  public void unlinkByPath(ByteString path, ByteString name, long parentVersion, Callback callback) {
    owner.scheduleUnlinkByPath(this.path, storage, path, name, parentVersion, callback);
  }

  public void unlinkByParentAndName(ByteString parentId, long parentVersion, ByteString nameAsByte,
      long nameVersion, Callback callback) {
    owner.scheduleUnlinkByParentAndName(this.path, storage, parentId, parentVersion,
        nameAsByte,
        nameVersion, callback);
  }

  public void symlink(ByteString parent, ByteString name, long parentVersion, ByteString destination,
      Callback callback) {
    owner.scheduleSymlink(this.path, storage, parent, name, parentVersion, destination,
        callback);
  }

  /**
   * As in unlinkByPath, this.path is the bound task path and the path parameter is a separate
   * argument.
   */
  public void rmdir(ByteString path, ByteString name, long parentVersion, Callback callback) {
    owner.scheduleRmdir(this.path, storage, path, name, parentVersion, callback);
  }

  public void rmdirByParentAndName(ByteString parent, long parentVersion, ByteString name,
      long nameVersion, Callback callback) {
    owner.scheduleRmdirByParentAndName(this.path, storage, parent, parentVersion, name,
        nameVersion, callback);
  }

  public void conditionalUnlink(String txtEntry, long txtVersion, ByteString parent,
      long parentName, long selfId, boolean isInRecycledFolder, Callback callback) {
    owner.scheduleConditionalUnlink(path, storage, txtEntry, txtVersion, parent,
        parentName, selfId, isInRecycledFolder, callback);
  }

  public void conditionalRename(String oldTxtEntry, long oldTxtVersion, ByteString oldParent,
      long oldParentVersion, ByteString newParent, long newParentVersion, long newTxtVersion,
      boolean isInRecycledFolder, boolean hasHardlinks, boolean createNewFile, Callback callback) {
    // A fixed false is inserted after newParent, so callers of this method cannot set that flag.
    owner.scheduleConditionalRename(path, storage, oldTxtEntry, oldTxtVersion, oldParent,
        oldParentVersion, newParent, false, newParentVersion, newTxtVersion, isInRecycledFolder,
        hasHardlinks, createNewFile, callback);
  }

  public void deleteFileData(ByteString parent, ByteString name, long nameVersion,
      FILEDATAMODEL.FileStorageDescriptor fsDescriptor, Callback callback) {
    owner.scheduleDeleteFileData(path, storage, parent, name, nameVersion, fsDescriptor,
        callback);
  }

  /**
   * Deletes the file of the volume with the given id, if it still has the given version.
   */
  public void deleteFile(ByteString volumeId, long version, ByteString metadataVersion, long fileId,
      Callback callback) {
    owner.scheduleDeleteFile(path, storage, volumeId, version, metadataVersion, fileId, callback);
  }

  /**
   * Despite the name, no local state is cleared; only the owner's task registered under the bound
   * path is cancelled.
   */
  public void clearCache() {
    owner.cancelTask(path);
  }

  /**
   * An unmodifiable raw Set holding exactly CONCURRENT_MODIFICATION and INCONSISTENT_FILESIZE.
   */
  public static final Set ERROR_TYPES_RETRYABLE = Collections.unmodifiableSet(EnumSet.of(
      RPC.ErrorType.CONCURRENT_MODIFICATION,
      RPC.ErrorType.INCONSISTENT_FILESIZE));
}
