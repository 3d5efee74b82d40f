/*
 * Holds copy tasks by id in a concurrent map and decides which task an id maps to: putTask keeps
 * an existing task unless it ended in FAILED_RETRY. expireTasks sweeps the map, dropping expired
 * tasks and cancelling then dropping those whose lease ran out. snapshot tallies tasks by status
 * into fields that summary then reports, so summary reflects the most recent snapshot call.
 */
package com.peldavik.data.copy;

import com.google.common.collect.Lists;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.COPYWORKER;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class TaskRegistry {

  /**
   * Defaults of two hours and twelve minutes; read by CopyWorkerTask.isExpired and isStale.
   */
  static final TimeConstant FORGET_AFTER =
      new TimeConstant("copyworker.forgetFinishedTasksAfter", 2, TimeUnit.HOURS);
  static final TimeConstant LEASE_DURATION =
      new TimeConstant("copyworker.taskLeaseDuration", 12, TimeUnit.MINUTES);

  final Map<String, CopyWorkerTask> tasks = new ConcurrentHashMap<>();

  /**
   * Written only by snapshot and read by summary, without synchronization.
   */
  private long finishedCount;
  private long cancelledCount;
  private long queuedCount;
  private long runningCount;

  CopyWorkerTask getTask(String id) {
    return tasks.get(id);
  }

  /**
   * Returns the task now in the map, which is the given one only when the id was absent or its
   * task had FAILED_RETRY; callers can compare it with their own to see whether theirs was
   * installed. compute makes the check and replacement atomic per id.
   */
  CopyWorkerTask putTask(String id, CopyWorkerTask task) {
    return tasks.compute(id, (k, t) -> {
      if (t == null) {
        return task;
      }
      switch (t.result.status){
        case CANCELLED:
        case FAILED_DO_NOT_RETRY:
        case FINISHED_COPIED:
        case FINISHED_ENOENT:
        case QUEUED:
        case RUNNING:
          return t;
        case FAILED_RETRY:
          return task;
        default :
          throw new IllegalArgumentException("Unknown copy status " + t.result.status);
      }
    });
  }

  /**
   * The id must be present, and its task must be QUEUED or CANCELLED.
   */
  void removeTask(String id) {
    CopyWorkerTask removed = tasks.remove(id);
    assert removed.result.status == COPYWORKER.CopyResult.CopyStatusType.QUEUED ||
        removed.result.status == COPYWORKER.CopyResult.CopyStatusType.CANCELLED :
        "Copy job " + id + " is in unexpected state " + removed.result.status;
  }

  /**
   * Decides from the status passed in, not from the task in the map, and decrements
   * finishedCopyJobs for every removal it makes.
   */
  boolean removeIfTerminal(String id, COPYWORKER.CopyResult.CopyStatusType expectedStatusType) {
    if (expectedStatusType == COPYWORKER.CopyResult.CopyStatusType.QUEUED ||
        expectedStatusType == COPYWORKER.CopyResult.CopyStatusType.RUNNING) {
      return false;
    }
    tasks.remove(id);
    CopyWorkerTask.finishedCopyJobs.decrement();
    return true;
  }

  /**
   * Removes expired tasks, and cancels and removes tasks whose lease has run out.
   */
  public void expireTasks() {
    String id;
    CopyWorkerTask task;
    long now = System.currentTimeMillis();
    // Iterating a ConcurrentHashMap tolerates the removals made inside this loop.
    for (Entry<String, CopyWorkerTask> entry : tasks.entrySet()) {
      id = entry.getKey();
      task = entry.getValue();

      if (task.isExpired(now)) {
        boolean removed = removeIfTerminal(id, task.getStatus());
        assert removed;
      } else if (task.isStale(now)) {
        // cancel moves a QUEUED or RUNNING task to CANCELLED, so removeIfTerminal then accepts it.
        task.cancel();
        boolean removed = removeIfTerminal(id, task.getStatus());
        assert removed;
      }
    }
  }

  Set<Entry<String, CopyWorkerTask>> taskEntries() {
    return tasks.entrySet();
  }

  int size() {
    return tasks.size();
  }

  void cancelAll() {
    for (CopyWorkerTask task : tasks.values()) {
      task.cancel();
    }
  }

  /**
   * Rows are built only for tasks outside QUEUED, CANCELLED and the finished statuses, such as
   * RUNNING and FAILED_RETRY; each row holds the id, source and target host, volume and object,
   * both offsets, status and bytes copied.
   */
  List<List<String>> snapshot() {
    List<List<String>> rows = new LinkedList<>();
    finishedCount = 0;
    cancelledCount = 0;
    queuedCount = 0;
    runningCount = 0;
    for (Entry<String, CopyWorkerTask> entry : tasks.entrySet()) {
      CopyWorkerTask task = entry.getValue();
      if (task.getStatus() == COPYWORKER.CopyResult.CopyStatusType.QUEUED) {
        queuedCount++;
      } else if (task.getStatus() == COPYWORKER.CopyResult.CopyStatusType.CANCELLED) {
        cancelledCount++;
      } else if (task.getStatus() == COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED
          || task.getStatus() == COPYWORKER.CopyResult.CopyStatusType.FINISHED_ENOENT
          || task.getStatus() ==
          COPYWORKER.CopyResult.CopyStatusType.FAILED_DO_NOT_RETRY) {
        finishedCount++;
      } else {
        // FAILED_RETRY tasks get a row but are counted in no tally.
        if (task.getStatus() == COPYWORKER.CopyResult.CopyStatusType.RUNNING) {
          runningCount++;
        }
        CopyEndpoint source = task.getSource();
        CopyEndpoint target = task.getTarget();
        rows.add(Lists.newArrayList(entry.getKey(), source.getHost(),
            source.getVolumeId(), source.getObjectId(),
            target.getHost(), target.getVolumeId(), target.getObjectId(),
            String.valueOf(task.getStartOffset()), String.valueOf(task.getEndOffset()),
            task.getStatus().toString(), String.valueOf(task.getBytesCopied())));
      }
    }
    return rows;
  }

  /**
   * delayUntil is a delay in milliseconds measured from each task's start, not an absolute time.
   */
  public void sendPendingResponses(long delayUntil) {
    long now = Clock.currentTimeMillis();
    for (CopyWorkerTask task : tasks.values()) {
      task.maybeSendResponse(now, delayUntil);
    }
  }

  /**
   * Removes only when the caller's status is FAILED_RETRY, without checking the task itself.
   */
  public boolean removeIfFailedRetry(
      String id, COPYWORKER.CopyResult.CopyStatusType expectedStatusType) {
    if (expectedStatusType == COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY) {
      tasks.remove(id);
      return true;
    }
    return false;
  }

  /**
   * The four counts come from the last snapshot, while Known Copies is the live map size.
   */
  String summary() {
    return "Running: " + runningCount +
    ", Queued: " + queuedCount +
    ", Finished: " + finishedCount +
    ", Cancelled: " + cancelledCount +
    ", Known Copies: " + tasks.size();
  }
}
