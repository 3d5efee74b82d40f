package com.peldavik.foundation.concurrent;

import java.util.function.BiFunction;

/**
 * Remapping function for the lock map: creates the lock if it is absent and
 * adds a reference to it.
 */
class ReferenceAcquirer implements BiFunction<Object, RefCountedLock, RefCountedLock> {

  final ReferenceTracker owner;

  ReferenceAcquirer(ReferenceTracker owner) { this.owner = owner; }

  public RefCountedLock acquire(Object key, RefCountedLock refCountedLock) {
    // A null second argument means the key has no entry yet, so the first caller creates the lock;
    // the map stores whatever is returned.
    if (refCountedLock == null) refCountedLock = new RefCountedLock();
    // The count rises before the entry is stored, so a concurrent releaser never sees zero while
    // this caller still needs the lock.
    refCountedLock.incrementRefCount();
    return refCountedLock;
  }

  @Override
  public RefCountedLock apply(Object key, RefCountedLock object) {
    return acquire(key, object);
  }
}
