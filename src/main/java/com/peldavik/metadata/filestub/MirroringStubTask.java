package com.peldavik.metadata.filestub;

import com.peldavik.maintenance.AccessContext;

/**
 * The task the copies of stubbed files of mirrored volumes run for: it belongs to no maintenance
 * task, so it is always active and runnable.
 */
class MirroringStubTask implements AccessContext {

    @Override
    public String getTaskId() {
        // No maintenance task owns these copies, so there is no task id; callers get null.
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isRunnable() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Mirroring: pull of stubbed files";
    }
}
