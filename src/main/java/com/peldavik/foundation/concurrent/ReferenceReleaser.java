package com.peldavik.foundation.concurrent;

import java.util.function.BiFunction;

/**
 * Remapping function for the lock map: releases the lock and drops a
 * reference to it.
 */
class ReferenceReleaser implements BiFunction<Object, RefCountedLock, RefCountedLock> {

  final ReferenceTracker owner;

  ReferenceReleaser(ReferenceTracker owner) { this.owner = owner; }


  /**
   * @return the same reference-counted lock handle if it is still used, or null
   * once no references are left.
   */
  public RefCountedLock release(Object key, RefCountedLock refCountedLock) {
    // The permit is returned before the reference is dropped, so the caller must hold the lock
    // when it calls this.
    refCountedLock.release();
    // Passing null here throws NullPointerException, so a release must always follow a matching
    // acquire on the same key.
    boolean isEmpty = refCountedLock.decrementRefCount();

    // Returning null from a remapping function removes the map entry; a later acquire then builds
    // a fresh lock.
    if (isEmpty) {
      // No references left: returning null drops the entry.
      return null;
    } else {
      // Still referenced, keep the entry.
      return refCountedLock;
    }
  }

  @Override
  public RefCountedLock apply(Object key, RefCountedLock object) {
    return release(key, object);
  }
}
