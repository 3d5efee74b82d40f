package com.peldavik.data.filelock;

/** Applies a set lock request to the locks of a file if it does not conflict with them. */
interface LockApplier {

    /** @return whether the requested locks were set. */
    boolean applyRequest(SetLock request, long nowMs);
}
