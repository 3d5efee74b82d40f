/*
 * Holds the missing object numbers of a backup reset state in a sorted set and answers queries on
 * it. Entries can be removed one at a time, or all of those above a cut-off.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ObjectVersion;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Object numbers of all objects which are missing on a replica set.
 */
class MissingObjectsState {
  static final MissingObjectsState EMPTY = new EmptyEndpointState();
  static final List EMPTY_LIST = Collections.emptyList();

  private final BackupResetState backupState;
  private final NavigableSet<Long> missingObjects;

  MissingObjectsState(BackupResetState backupState) {
    this.backupState = backupState;

    // A skip-list set keeps the numbers sorted, which firstMissingObject and the descending trim
    // rely on, and it allows concurrent access.
    missingObjects = new ConcurrentSkipListSet<>();
    for (ObjectVersion v : backupState.getMissingObjectsList()) {
      // Each listed object must have a positive version and appear only once; with assertions off,
      // a duplicate is simply stored once.
      assert v.getObjectVersion() > 0;
      boolean added = missingObjects.add(v.getObjectNumber());
      assert added : "Missing object is listed twice " + v;
    }
  }

  MissingObjectsState() {
    backupState = BackupResetState.getDefaultInstance();
    // This form pairs the default BackupResetState with an immutable empty set.
    missingObjects = Collections.emptyNavigableSet();
  }

  BackupResetState getBackupState() {
    return backupState;
  }

  long firstMissingObject() {
    Iterator<Long> it = missingObjects.iterator();
    // Returns the lowest missing number, or -1 when none is missing; for example, {3, 7} gives 3.
    return it.hasNext() ? it.next() : -1;
  }

  boolean containsObject(long objectNumber) {
    return missingObjects.contains(objectNumber);
  }

  boolean hasMissingObjects() {
    return !missingObjects.isEmpty();
  }

  int getMissingObjectsCount() {
    return missingObjects.size();
  }

  void removeMissingObject(long objectNumber) {
    missingObjects.remove(objectNumber);
  }

  /** -1 discards all missing objects. */
  void discardMissingAbove(long objectNumber) {
    if (objectNumber == -1L) {
      missingObjects.clear();
    } else {
      Iterator<Long> i = missingObjects.descendingIterator();
      // Walks down from the highest number and stops at the first one that is not above the
      // cut-off; for example, {2, 5, 9} with cut-off 5 leaves {2, 5}.
      while (i.hasNext() && i.next() > objectNumber) {
        i.remove();
      }
    }
  }

  List listMissingObjects(ReplicatedFileState primaryState) {
    return primaryState.toObjectVersionEntries(missingObjects);
  }
}
