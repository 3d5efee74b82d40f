/*
 * Adapts the shared placement progress recorder to drain and rebalance tasks, dropping OK events
 * and passing file entries on as volume ids for permanent losses.
 */
package com.peldavik.rebalance;

import com.peldavik.maintenance.FileEntry;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

/**
 * Placement progress of a drain or rebalance task.
 */
public class RebalanceTaskProgress
        extends
        com.peldavik.f.volumeprogress.PlacementProgressRecorder {

    public RebalanceTaskProgress(MAINTENANCEDATAMODEL.TaskProgress progress) {
        super(progress);
    }

    /**
     * Declared synchronized so that concurrent callbacks adding freed space serialize on this
     * instance.
     */
    @Override
    protected synchronized void addClearedDiskSpace(long byteCount) {
        super.addClearedDiskSpace(byteCount);
    }

    /**
     * OK events are not recorded.
     */
    @Override
    public void recordEvent(PlacementEvent event) {
        if (event == PlacementEvent.OK) {
            return;
        }
        super.recordEvent(event);
    }

    /**
     * Only the file's volume id is passed on.
     */
    void addLostVolume(FileEntry fileInfo) {
        addPermanentLostVolume(fileInfo.getVolumeId());
    }

    void addUnsatisfiableVolume(FileEntry fileInfo) {
        addPermanentUnsatisfiableVolume(fileInfo.getVolumeId());
    }
}
