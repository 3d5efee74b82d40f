package com.peldavik.makedevice;

import java.util.Map;

/**
 * The periodic poll of a MakeDeviceTask: finishes the device jobs whose workflow has ended, then
 * reports the task's end once every job is finished, else polls again.
 */
class PollTask implements Runnable {
    private final MakeDeviceTask owner;

    PollTask(MakeDeviceTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean allFinished = true;
        for (Map.Entry<DeviceJob, Boolean> entry : owner.deviceStatuses.entrySet()) {
            if (!entry.getValue()) {
                // finish() is asked again on every poll until it returns true; after that the job
                // is not asked again.
                if (entry.getKey().finish()) {
                    entry.setValue(true);
                } else {
                    allFinished = false;
                }
            }
        }
        // Each poll either reports or reschedules, never both, so the end is reported once.
        if (allFinished) {
            owner.reportStatus();
        } else {
            owner.schedulePoll();
        }
    }
}
