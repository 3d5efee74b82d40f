package com.peldavik.data.filelock;

import com.google.common.base.Predicate;

/**
 * Selects the lock of the same owner on the same range as the new lock.
 */
class SameRangeOwnerPredicate implements Predicate {

    final FileLockManager manager;
    final FileLock2 lock;

    SameRangeOwnerPredicate(FileLockManager manager, FileLock2 lock) {
        this.manager = manager;
        this.lock = lock;
    }

    @Override
    public boolean apply(Object input) {
        FileLock2 oldLock = (FileLock2) input;
        // Needs an exact range match and the same owner; another owner's lock on that range is not
        // selected.
        return oldLock.hasSameRange(lock) && oldLock.hasSameOwner(lock);
    }
}
