package com.peldavik.data.filelock;

import com.google.common.base.Predicate;

/**
 * Selects the caller's own locks that lie inside the new lock (and differ from its range): the
 * renewal supersedes them.
 */
class SupersededLockPredicate implements Predicate {

    final FileLockManager manager;
    final FileLock2 lock;

    SupersededLockPredicate(FileLockManager manager, FileLock2 lock) {
        this.manager = manager;
        this.lock = lock;
    }

    @Override
    public boolean apply(Object input) {
        FileLock2 oldLock = (FileLock2) input;
        // An equal range is excluded: a new lock on 0-100 selects the owner's 10-20 lock but not
        // its 0-100 lock.
        return lock.containsRange(oldLock) && !lock.hasSameRange(oldLock) && lock.hasSameOwner(oldLock);
    }
}
