/*
 * Tracks one caller's request for a list of object versions from one file. Each listed object
 * moves from PENDING to IN_FLIGHT to DONE. takeNext hands out pending objects in list order, and
 * markDone, markDoneUpTo and markFailed record outcomes. Each object moving to DONE returns one
 * unit of quota. The request counts as finished once all objects are done or any failure is set,
 * and complete then fires the callback exactly once.
 */
package com.peldavik.data.dispatch;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PendingRequest {
  final FileObjectTracker file;
  final ExecutionPriority kind;
  private final long sequence;
  private final List<ObjectVersionKey> objects;
  private final Map<Long, ObjectState> objectStates;
  private final ObjectHandle quota;
  private final Callback callback;
  private int nextIndex;
  private int doneCount;
  private int inFlightCount;
  private RPC.RPCHeader.ErrorResponse failure;
  private boolean completed;

  PendingRequest(FileObjectTracker file, List<ObjectVersionKey> objects,
                 ExecutionPriority kind, long sequence,
                 ObjectHandle quota, Callback callback) {
    this.file = file;
    this.kind = kind;
    this.sequence = sequence;
    this.quota = quota;
    this.callback = callback;
    this.objects = objects;
    this.objectStates = new HashMap<>(objects.size());
    for (ObjectVersionKey objKey: objects) {
      objectStates.put(objKey.getObjectNumber(), ObjectState.PENDING);
    }
  }

  long getDeviceId() {
    return file.getDeviceId();
  }

  long getSequence() {
    return sequence;
  }

  List<ObjectVersionKey> getObjects() {
    return objects;
  }

  /**
   * Example: 5 objects, 2 done and 1 in flight leaves 2 pending.
   */
  int getPendingCount() {
    return objects.size() - (doneCount + inFlightCount);
  }

  /**
   * A failure finishes the request even while objects are still pending or in flight.
   */
  boolean isFinished() {
    return doneCount == objects.size() || failure != null;
  }

  /**
   * nextIndex stays on the object just handed out; the next call's skipSent steps past it because
   * it is no longer PENDING.
   */
  ObjectVersionKey takeNext() {
    assert getPendingCount() > 0;

    skipSent();

    assert nextIndex < objects.size();
    long objectNum = objects.get(nextIndex).getObjectNumber();
    assert objectStates.get(objectNum) == ObjectState.PENDING;

    objectStates.put(objectNum, ObjectState.IN_FLIGHT);
    inFlightCount++;
    return objects.get(nextIndex);
  }

  void setFailure(RPC.RPCHeader.ErrorResponse error) {
    assert !isFinished();
    failure = error;
  }

  void markDone(long objectNum, long objectVersion) {
    assert !isFinished();

    if (!objectStates.containsKey(objectNum)) {
      // It's not on the list.
      return;
    }
    ObjectState state = objectStates.get(objectNum);
    if (state == ObjectState.DONE) {
      // Already done.
      return;
    }

    // Ignore notifications for a version older than the requested one.
    int index = Collections.binarySearch(
        objects, new ObjectVersionKey(objectNum, objectVersion),
        ObjectLoaderImpl.requestComparator);
    if (objects.get(index).getObjectVersion() > objectVersion) {
      return;
    }

    if (state == ObjectState.IN_FLIGHT) {
      inFlightCount--;
    }
    // The DONE check above ensures each object returns its quota unit at most once.
    quota.onReleased(1);
    objectStates.put(objectNum, ObjectState.DONE);
    doneCount++;
  }

  void markFailed(long objectNum, RPC.RPCHeader.ErrorResponse error) {
    assert !isFinished();
    if (!objectStates.containsKey(objectNum)) {
      return;
    }
    ObjectState state = objectStates.get(objectNum);
    if (state == ObjectState.DONE) {
      return;
    }
    // Only the failure is recorded; object states and counters stay as they are, and quota is
    // settled in complete.
    failure = error;
  }

  /**
   * Walks from the end of the list and marks each object numbered above the bound as DONE,
   * stopping at the first one at or below it. This needs the list in ascending number order.
   * Example: objects 1, 4, 7, 9 with bound 5 marks 9 and 7, then stops at 4.
   */
  void markDoneUpTo(long inclusiveMaxObjectNum) {
    assert !isFinished();

    for (int i = objects.size() - 1; i >= 0; i--) {
      long objectNum = objects.get(i).getObjectNumber();
      if (objectNum <= inclusiveMaxObjectNum) {
        // All bounds are inclusive, so we are done.
        break;
      }

      ObjectState state = objectStates.get(objectNum);
      if (state == ObjectState.DONE) {
        continue;
      }
      if (state == ObjectState.IN_FLIGHT) {
        inFlightCount--;
      }
      quota.onReleased(1);
      objectStates.put(objectNum, ObjectState.DONE);
      doneCount++;
    }
  }

  void complete() {
    assert !completed;
    assert isFinished();

    completed = true;
    if (failure == null) {
      // Success carries no value, so the callback receives null.
      callback.onSuccess(null);
    } else {
      // Returns quota for every object not DONE, including in-flight ones, so each listed object
      // releases exactly one unit. Example: 5 objects with 3 done releases 2.
      int pendingCount = objects.size() - doneCount;
      if (pendingCount > 0) {
        quota.onReleased(pendingCount);
      }
      callback.onFailure(failure);
    }
  }

  // Advances nextIndex to the next object that is still pending.
  private void skipSent() {
    while (nextIndex < objects.size()) {
      long objectNum = objects.get(nextIndex).getObjectNumber();
      ObjectState state = objectStates.get(objectNum);
      if (state == ObjectState.PENDING) {
        return;
      } else {
        nextIndex++;
      }
    }
  }
}
