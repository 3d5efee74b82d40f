/*
 * A Guava predicate passed to Iterables.removeIf while applying a set lock request. It selects the
 * locks of other owners that conflict with the new lock, so that the new lock can replace them.
 * atVersion holds the request time in milliseconds.
 */
package com.peldavik.data.filelock;

import com.google.common.base.Predicate;

class RevocablePredicate implements Predicate {

    final FileLockManager owner;
    final FileLock2 lock;
    final long atVersion;

    RevocablePredicate(FileLockManager manager, FileLock2 lock,
            long atVersionMs) {
        this.owner = manager;
        this.lock = lock;
        this.atVersion = atVersionMs;
    }

    public boolean shouldRevoke(FileLock2 oldLock) {
        // revoke conflicting locks of other owners
        boolean shouldRevoke = !oldLock.hasSameOwner(lock)
                && oldLock.conflictsWith(lock);
        // The validation pass in applyRequest throws or returns false on any conflicting lock
        // whose lease is still valid at that time, so only lapsed leases should reach this point.
        assert !shouldRevoke || !oldLock.isLeaseValidAt(atVersion)
                : "Must not revoke valid conflicting lock: " + oldLock;
        return shouldRevoke;
    }

    @Override
    public boolean apply(Object input) {
        return shouldRevoke((FileLock2) input);
    }
}
