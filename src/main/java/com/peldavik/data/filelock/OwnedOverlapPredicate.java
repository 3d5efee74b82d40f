/*
 * A Guava predicate used with Iterables.find while applying a set lock request. It picks out the
 * same owner's lock that begins before the new lock and ends inside it, so the manager can trim
 * that lock's tail.
 */
package com.peldavik.data.filelock;

import com.google.common.base.Predicate;

class OwnedOverlapPredicate implements Predicate {

    final FileLock2 lock;
    final FileLockManager manager;

    OwnedOverlapPredicate(FileLockManager manager, FileLock2 lock) {
        this.manager = manager;
        this.lock = lock;
    }

    /**
     * For a new lock 10..20, an old lock 5..15 matches, and the manager keeps 5..9.
     */
    public boolean isOwnedOverlapFromBelow(FileLock2 oldLock) {
        // a lock owned by the same owner that overlaps it from below
        return lock.overlapsFromBelow(oldLock) && lock.hasSameOwner(oldLock);
    }

    @Override
    public boolean apply(Object input) {
        return isOwnedOverlapFromBelow((FileLock2) input);
    }
}
