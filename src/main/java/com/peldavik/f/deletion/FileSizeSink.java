package com.peldavik.f.deletion;

import com.peldavik.f.scrub.OperationResult;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseVolumeProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

/**
 * Progress of a volume deletion ({@link VolumeDeletionTask}): the deleted files and their bytes,
 * and the files and devices on which replicas could not be deleted.
 */
public class FileSizeSink extends FileProgressRecorder {
    private final EraseVolumeProgress.Builder eraseVolumeProgress;

    public FileSizeSink(TaskProgress taskProgress) {
        super(taskProgress);
        eraseVolumeProgress = taskProgress.getEraseVolumeProgress().toBuilder();
    }

    /**
     * Every update locks this object, so the counts and the builder change together.
     */
    public synchronized void addProcessedFile(long fileSize) {
        incrementFilesProcessed();
        addBytesProcessed(fileSize);
        eraseVolumeProgress.setFilesDeletedSuccessfully(
                eraseVolumeProgress.getFilesDeletedSuccessfully() + 1);
    }

    /** A file whose replicas could not all be deleted: the failed devices are recorded once each. */
    public synchronized void addFailures(OperationResult result) {
        // A file with failures still counts as processed. It adds no bytes and does not count as
        // deleted successfully.
        incrementFilesProcessed();
        eraseVolumeProgress.setFilesWithReplicaDeletionError(
                eraseVolumeProgress.getFilesWithReplicaDeletionError() + 1);
        for (DeviceTarget device : result.getDevices()) {
            // A linear search keeps each device once. Example: two files failing on device 5
            // record it once, and the count stays 1.
            if (!eraseVolumeProgress.getDeviceIdsWithReplicaDeletionErrorList().contains(device.getDeviceId())) {
                eraseVolumeProgress.addDeviceIdsWithReplicaDeletionError(device.getDeviceId());
            }
        }
        // After each call the count equals the length of the device list.
        eraseVolumeProgress.setDevicesWithReplicaDeletionError(
                eraseVolumeProgress.getDeviceIdsWithReplicaDeletionErrorCount());
    }

    @Override
    public synchronized TaskProgress.Builder fillProgress() {
        // The builder is read at fill time, so changes made later show only in a later fill.
        return super.fillProgress().setEraseVolumeProgress(eraseVolumeProgress);
    }
}
