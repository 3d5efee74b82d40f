/*
 * Runs local replica synchronization for the volumes of one target device, with at most
 * maxInProgress volumes at a time. start registers as a device listener, refreshes the restricted
 * devices and requests the volume list, which VolumeListCallback uses to fill pendingVolumes and
 * the slots. Each startNextVolume call gives back a slot or takes the next volume, wraps a tracked
 * long-running callback in a VolumeRetryState, stores it in volumesInProgress and sends
 * syncLocalReplica. Removal of the target device, or any status other than ONLINE, abandons the
 * task, and close unregisters the listener.
 */
package com.peldavik.catchup;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.f.volumeprogress.TaskVolumeProgressRecorder;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VolumesCatchUpTask implements DeviceEventListener, CopyTask {
  /**
   * Operation name under which each volume's tracked callback is registered.
   */
  private static final String RETRYABLE_OPERATION = "SYNC_LOCAL_REPLICA_RETRYABLE";
  final MaintenanceTask task;
  final int maxInProgress;
  /**
   * Volume id to VolumeRetryState, held in a ConcurrentHashMap so describe can iterate it while
   * startNextVolume adds entries.
   */
  final Map volumesInProgress;

  TaskCallback taskCallback;
  /**
   * Empty until VolumeListCallback replaces it; describe reads it once into a local variable.
   */
  volatile List pendingVolumes;
  /**
   * Slots in use: VolumeListCallback sets it to maxInProgress before filling, and close resets it
   * to zero.
   */
  volatile int inProgressCount;

  /**
   * Index of the next volume to start; entries from here on are listed as pending.
   */
  private int nextIndex;
  private final MetadataRequests metadataClient;
  private final DeviceManager registry;

  public VolumesCatchUpTask(
      MaintenanceTask task,
      MetadataRequests metadataClient,
      DeviceManager registry,
      int maxInProgress) {
    this.task = task;
    this.metadataClient = metadataClient;
    this.registry = registry;
    this.maxInProgress = maxInProgress;
    volumesInProgress = new ConcurrentHashMap();
    pendingVolumes = Collections.emptyList();
  }

  @Override
  public String describe(boolean verbose) {
    StringBuilder summary = new StringBuilder("Volumes in progress: ");
    // Verbose output lists each volume in progress with its latest retryable error and then the
    // pending volumes; short output is just "count / max".
    if (verbose) {
      summary.append("<br>\n");
      for (Iterator iter = volumesInProgress.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry task = (Map.Entry) iter.next();
        summary.append((String) task.getKey());
        if (((VolumeRetryState) task.getValue()).lastError != null) {
          summary.append(" latest retryable error: ");
          summary.append(((VolumeRetryState) task.getValue()).lastError.getErrorMessage());
          summary.append(" / ");
          summary.append(((VolumeRetryState) task.getValue()).lastError.getErrorType());
        }
        summary.append("<br>\n");
      }
      summary.append("<br>\nPending volumes:<br>\n");
      List volumes = pendingVolumes;
      for (int i = nextIndex; i < volumes.size(); i++) {
        summary.append(volumes.get(i) + "<br>\n");
      }
    } else {
      summary.append(inProgressCount + " / " + maxInProgress + "<br>\n");
    }
    return summary.toString();
  }

  @Override
  public void start(TaskCallback taskCallback) {
    assert this.taskCallback == null : "Task already started.";
    this.taskCallback = taskCallback;
    registry.addListener(this);
    // An IOException finishes the task, while interruption abandons it and restores the thread's
    // interrupt flag.
    try {
      registry.refreshDevices(task.getTaskDescriptor().getRestrictToDevicesList());
    } catch (IOException e) {
      taskCallback.finish("Registry Service unreachable: " + e);
      return;
    } catch (InterruptedException e) {
      taskCallback.abandon("Abandoned due to service shutdown.");
      Thread.currentThread().interrupt();
      return;
    }

    requestVolumes();
  }

  private void requestVolumes() {
    VolumeListCallback c = new VolumeListCallback(this);
    // Only the first restricted device is used as the target.
    metadataClient.syncLocalVolumeUuids(task.getTaskDescriptor().getRestrictToDevices(0), c);
  }

  /**
   * Gives up the caller's slot, then takes it back only if a volume is left. The call that finds
   * the list exhausted and the count at zero finishes the task.
   */
  final void startNextVolume() {
    inProgressCount--;
    if (nextIndex >= pendingVolumes.size()) {
      if (inProgressCount == 0) {
        taskCallback.finish(null);
      }
      return;
    }
    inProgressCount++;
    String volumeId = (String) pendingVolumes.get(nextIndex++);
    VolumeRetryState catchUpState =
        new VolumeRetryState(
            ((TaskVolumeProgressRecorder) task.getProgressTracker())
                .getLongRunningOperations()
                .startTrackedCallback(
                    RETRYABLE_OPERATION,
                    task.getTaskDescriptor().getRestrictToDevices(0),
                    VolumeId.toPrefixedString(volumeId),
                    new VolumeDoneCallback(this, volumeId)));
    // Stored before the sync request is sent, so describe shows the volume while its request is
    // outstanding.
    volumesInProgress.put(volumeId, catchUpState);
    subscribeVolume(volumeId, catchUpState);
  }

  void subscribeVolume(String volume, VolumeRetryState catchUpState) {
    VolumeSubscriptionCallback c = new VolumeSubscriptionCallback(this, volume, catchUpState);
    // The VolumeRetryState goes with the subscription callback for this volume.
    metadataClient.syncLocalReplica(task.getTaskDescriptor().getRestrictToDevices(0), volume, c);
  }

  @Override
  public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status mode) {
    // not interested
  }

  @Override
  public void onDeviceRemoved(long id) {
    // Only the first restricted device is treated as the target.
    if (id == task.getTaskDescriptor().getRestrictToDevices(0)) {
      taskCallback.abandon("Abandoned because the target device '" + id + "' was removed.");
    }
  }

  @Override
  public void onDeviceStatusChanged(long serviceType, DIRDATAMODEL.StorageDevice.Status mode) {
    if (serviceType == task.getTaskDescriptor().getRestrictToDevices(0)
        && mode != DIRDATAMODEL.StorageDevice.Status.ONLINE) {
      taskCallback.abandon(
          "Abandoned because the target device '"
              + serviceType
              + "' mode changed to "
              + mode
              + ".");
    }
  }

  @Override
  public void close() {
    registry.removeListener(this);
    // Zeroing the count means a later startNextVolume sees a negative value and does not finish
    // the task.
    inProgressCount = 0;
  }
}
