/*
 * Per-file bookkeeping for object loads. It holds the requests that wait on this file, the highest
 * version asked for each object number, and at most one CachedLoad per object number. addRequest
 * raises pending versions, and registerLoading decides which load of an object survives.
 * onObjectLoaded, onObjectFailed and completeUpTo update every waiting request and return the
 * finished ones, already removed from the set. The volatile counters mirror collection sizes so
 * the LoadStats getters and describe can read them without touching the collections.
 */
package com.peldavik.data.dispatch;

import com.peldavik.proto.RPC;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FileObjectTracker implements LoadStats {

  private final ReplicatedFile file;
  /**
   * Tracks all requests that need any objects for the file. Used to relay
   * completed objects once they are loaded.
   */
  private final Set<PendingRequest> requests;

  /**
   * Objects that have an associated LoadRequest, keyed by object number.
   */
  private final Map<Long, CachedLoad> loadingObjects;
  /**
   * Latest object version for all objects that were requested.
   */
  private final Map<Long, Long> pendingVersions;

  private volatile long objectsLoaded;
  private volatile long bytesReceived;

  /**
   * Rewritten after every change to requests or loadingObjects, so readers see the latest size
   * without iterating.
   */
  private volatile int pendingRequestCount;
  private volatile int loadingObjectCount;

  FileObjectTracker(ReplicatedFile file) {
    this.file = file;
    requests = new HashSet<>();
    pendingVersions = new HashMap<>();
    loadingObjects = new HashMap<>();
    // Makes this tracker the file's object loader; detach undoes the registration.
    file.setObjectLoader(this);
  }

  @Override
  public long getBytesReceived() {
    return bytesReceived;
  }

  @Override
  public long getObjectsLoaded() {
    return objectsLoaded;
  }

  @Override
  public int getLoadingObjectCount() {
    return loadingObjectCount;
  }

  @Override
  public int getPendingRequestCount() {
    return pendingRequestCount;
  }

  String getFileId() {
    return file.getFileId();
  }

  long getDeviceId() {
    return file.getDeviceTarget().getDeviceId();
  }

  ReplicatedFile getFile() {
    return file;
  }

  boolean hasRequests() {
    return !requests.isEmpty();
  }

  /**
   * Keeps one load per object number. A newcomer replaces the tracked load if it has a higher
   * version or a kind that compares greater, and the old load is cancelled. Otherwise the newcomer
   * itself is cancelled. Example: tracked version 3 and new version 5 gives old cancelled, new
   * tracked; equal version and equal kind gives new cancelled.
   */
  void registerLoading(CachedLoad request) {
    long objectNumber = request.getObjectNumber();
    assert request.getObjectVersion() ==
        pendingVersions.get(objectNumber);

    CachedLoad other = loadingObjects.get(objectNumber);
    if (other == null) {
      loadingObjects.put(objectNumber, request);
    } else if (request.getObjectVersion() > other.getObjectVersion()
        || request.getKind().compareTo(other.getKind()) > 0) {
      other.cancel();
      loadingObjects.put(objectNumber, request);
    } else {
      // Object number and object version are the same.
      assert other.getObjectVersion() == request.getObjectVersion();
      request.cancel();
    }

    loadingObjectCount = loadingObjects.size();
  }

  /**
   * Cancels every tracked load and empties both the load map and the request set. A copy of the
   * requests is returned so the caller can complete them after this tracker no longer holds them.
   */
  Collection<PendingRequest> abort() {
    for (CachedLoad load: loadingObjects.values()) {
      load.cancel();
    }
    loadingObjects.clear();
    loadingObjectCount = 0;

    List<PendingRequest> aborted = new ArrayList<>(requests);
    requests.clear();
    pendingRequestCount = 0;
    return aborted;
  }

  /**
   * Pending versions only rise. Example: pending 4 and a request for version 2 leaves 4; pending 4
   * and a request for version 6 sets 6. An object seen for the first time is compared against 0.
   */
  void addRequest(PendingRequest request) {
    requests.add(request);
    pendingRequestCount = requests.size();

    for (ObjectVersionKey objKey: request.getObjects()) {
      long number = objKey.getObjectNumber();
      long objectVersion = objKey.getObjectVersion();
      long currentPending = pendingVersions.getOrDefault(number, 0L);
      if (currentPending < objectVersion) {
        pendingVersions.put(number, objectVersion);
      }
    }
  }

  LoadRequest getRequest(long objectNum) {
    return loadingObjects.get(objectNum);
  }

  /**
   * Unboxes the map value, so the object must have been recorded by addRequest; an absent entry
   * throws NullPointerException.
   */
  long getPendingVersion(long objectNum) {
    return pendingVersions.get(objectNum);
  }

  Collection<PendingRequest> onObjectLoaded(
      LoadRequest load, long objectVersion, int bytesFetched) {
    // Byte and object counters grow for every load result, including loads that are no longer
    // tracked.
    bytesReceived += bytesFetched;
    objectsLoaded++;

    Collection<PendingRequest> finished = Collections.emptyList();

    long objectNum = load.getObjectNumber();
    CachedLoad trackedLoad = loadingObjects.get(objectNum);
    if (trackedLoad == null) {
      // The load was cancelled or the object has already been handled.
      assert !load.isCached() || ((CachedLoad) load).isCancelled();
      return finished;
    }

    // Example for the else branch: a tracked load at version 3 with version 5 just loaded is
    // superseded, cancelled and dropped; a tracked load at version 7 stays, because version 5 does
    // not satisfy it.
    if (load == trackedLoad) {
      loadingObjects.remove(objectNum);
    } else if (trackedLoad.getObjectVersion() <= objectVersion) {
      // The tracked load is superseded by the loaded version.
      trackedLoad.cancel();
      loadingObjects.remove(objectNum);
    }
    loadingObjectCount = loadingObjects.size();

    // The MAX_VALUE default keeps an untracked object number from satisfying the check, so nothing
    // is removed for it.
    long currentPending =
        pendingVersions.getOrDefault(objectNum, Long.MAX_VALUE);
    if (currentPending <= objectVersion) {
      // No newer version is pending for this object.
      pendingVersions.remove(objectNum);
    }

    // Every waiting request is told about the object; markDone ignores objects the request doesn't
    // list or versions older than it asked for.
    Iterator<PendingRequest> iter = requests.iterator();
    while (iter.hasNext()) {
      PendingRequest request = iter.next();
      request.markDone(objectNum, objectVersion);
      if (!request.isFinished()) {
        continue;
      }
      // emptyList is immutable, so it is swapped for an ArrayList before the first finished
      // request is added.
      if (finished.isEmpty()) {
        finished = new ArrayList<>();
      }
      finished.add(request);
      iter.remove();
    }
    pendingRequestCount = requests.size();

    return finished;
  }

  Collection<PendingRequest> onObjectFailed(
      LoadRequest request, RPC.RPCHeader.ErrorResponse error) {
    Collection<PendingRequest> finished = Collections.emptyList();

    long objectNum = request.getObjectNumber();
    // Unlike the loaded path, the tracked load is removed whatever its version, and it is
    // cancelled if it is a different instance.
    CachedLoad trackedLoad = loadingObjects.remove(objectNum);
    if (trackedLoad == null) {
      // The load was cancelled or the object has already been handled.
      assert !request.isCached() || ((CachedLoad) request).isCancelled();
      return finished;
    }
    if (request != trackedLoad) {
      trackedLoad.cancel();
    }
    loadingObjectCount = loadingObjects.size();

    // If the object failed to get loaded, everything that was supposed to be
    // for that object gets marked as failed.
    pendingVersions.remove(objectNum);

    // markFailed sets the failure on every request that lists this object and hasn't finished it.
    // Each of those then counts as finished and is returned.
    Iterator<PendingRequest> iter = requests.iterator();
    while (iter.hasNext()) {
      PendingRequest currentRequest = iter.next();
      currentRequest.markFailed(objectNum, error);
      if (!currentRequest.isFinished()) {
        continue;
      }
      if (finished.isEmpty()) {
        finished = new ArrayList<>();
      }
      finished.add(currentRequest);
      iter.remove();
    }
    pendingRequestCount = requests.size();
    return finished;
  }

  /**
   * Marks, in each request, the objects numbered above objectNum as done (see
   * PendingRequest.markDoneUpTo), then returns and removes the requests that became finished.
   * Loads and pending versions are left as they are.
   */
  Collection<PendingRequest> completeUpTo(long objectNum) {
    Iterator<PendingRequest> iter = requests.iterator();
    List<PendingRequest> completed = Collections.emptyList();
    while (iter.hasNext()) {
      PendingRequest request = iter.next();
      request.markDoneUpTo(objectNum);
      if (!request.isFinished()) {
        continue;
      }
      if (completed.isEmpty()) {
        completed = new ArrayList<>();
      }
      completed.add(request);
      iter.remove();
    }
    pendingRequestCount = requests.size();
    return completed;
  }

  void describe(Map<String, String> debugInfo) {
    String file = getFileId();
    long device = getDeviceId();
    // Keys carry the device and file ids, so several trackers can write into one map without
    // overwriting each other.
    debugInfo.put("d:" + device + " f:" + file + " pending requests (count):",
        Integer.toString(pendingRequestCount));
    debugInfo.put("d:" + device + " f:" + file + " pending objects (count):",
        Integer.toString(pendingVersions.size()));
    debugInfo.put("d:" + device + " f:" + file + " objects loading (count):",
        Integer.toString(loadingObjectCount));
    debugInfo.put("d:" + device + " f:" + file + " objects loaded (count):",
        Long.toString(objectsLoaded));
    debugInfo.put("d:" + device + " f:" + file + " bytes received:",
        UnitFormatter.formatBinaryBytes(bytesReceived));
  }

  void detach() {
    file.clearObjectLoader(this);
  }
}
