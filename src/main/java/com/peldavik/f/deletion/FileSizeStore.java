package com.peldavik.f.deletion;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseSnapshotProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Progress of a snapshot erase ({@link VolumeFileScanner}, {@link VolumeFileCleaner}): the files
 * and bytes deleted, and the files and devices on which replicas could not be deleted.
 */
public class FileSizeStore extends FileProgressRecorder {
    private final EraseSnapshotProgress.Builder eraseSnapshotProgress;

    /** The devices with replica deletion errors seen in this run (the progress keeps their count). */
    private final Set<Long> failedDevices = new HashSet<>();
    /**
     * Devices of this run are added to this count without checking overlap with earlier ones.
     * Example: 3 earlier plus devices 5 and 7 now gives 5, even if 5 was among the earlier 3.
     */
    private final long initialFailedDeviceCount;

    public FileSizeStore(TaskProgress taskProgress) {
        super(taskProgress);
        eraseSnapshotProgress = taskProgress.getEraseSnapshotProgress().toBuilder();
        initialFailedDeviceCount = eraseSnapshotProgress.getDevicesWithReplicaDeletionError();
    }

    public synchronized void addProcessedFile(long fileSize) {
        // A successfully deleted file counts as processed and adds its size.
        incrementFilesProcessed();
        addBytesProcessed(fileSize);
        eraseSnapshotProgress.setFilesDeletedSuccessfully(
                eraseSnapshotProgress.getFilesDeletedSuccessfully() + 1);
    }

    /** The bytes of the deleted chunks of a file. */
    public void addBytesFetched(long bytes) {
        // Adds bytes only. The file counts stay as they are.
        addBytesProcessed(bytes);
    }

    /** The devices on which chunks of a file could not be deleted. */
    public synchronized void addFetchedItems(List failedDeviceTargets) {
        // One call is one file, however many devices failed. An empty list still counts the file.
        eraseSnapshotProgress.setFilesWithReplicaDeletionError(
                eraseSnapshotProgress.getFilesWithReplicaDeletionError() + 1);
        // The raw list is assumed to hold DeviceTarget. Any other element throws
        // ClassCastException in the loop.
        for (DeviceTarget device : (List<DeviceTarget>) failedDeviceTargets) {
            failedDevices.add(device.getDeviceId());
        }
        eraseSnapshotProgress.setDevicesWithReplicaDeletionError(
                initialFailedDeviceCount + failedDevices.size());
    }

    @Override
    public synchronized TaskProgress.Builder fillProgress() {
        return super.fillProgress().setEraseSnapshotProgress(eraseSnapshotProgress);
    }
}
