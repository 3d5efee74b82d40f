package com.peldavik.data.filelock;

import com.google.common.base.Predicate;

/**
 * Selects the caller's own locks that overlap the new lock from above.
 */
class OverlapFromAbovePredicate implements Predicate {

    final FileLockManager manager;
    final FileLock2 lock;

    OverlapFromAbovePredicate(FileLockManager manager, FileLock2 lock) {
        this.manager = manager;
        this.lock = lock;
    }

    @Override
    public boolean apply(Object input) {
        FileLock2 oldLock = (FileLock2) input;
        // Both conditions must hold: overlapping locks of other owners are never selected.
        return lock.overlapsFromAbove(oldLock) && lock.hasSameOwner(oldLock);
    }
}
