/*
 * Holds the tasks of one key in arrival order and decides which of them can run without
 * conflicting with tasks ahead. Adding and reading use optimistic StampedLock stamps, while
 * closeIfEmpty takes the write lock to mark the queue closed and detach it from the shared map. A
 * writer seen during an add forces a recheck, and a closed queue makes the add throw so the caller
 * can try again.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.foundation.concurrent.PriorityConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.StampedLock;

/**
 * Queue for a single shard containing all pending runnables.
 */
class ShardQueue {

  /**
   * One shared instance is thrown each time, so its stack trace shows where it was created, not
   * the failing call.
   */
  static final ConcurrentModificationException CONCURRENT_MODIFICATION =
      new ConcurrentModificationException(
          "Graph was already garbage collected concurrently, try again!");

  private final String key;
  private final PriorityConfig config;
  private final StampedLock lock;
  private volatile boolean closed;
  private final ConcurrentLinkedQueue tasks;

  ShardQueue(String key, PriorityConfig config) {
    this.key = key;
    this.config = config;
    lock = new StampedLock();
    tasks = new ConcurrentLinkedQueue();
  }

  boolean enqueueIfClear(PrioritizedTask task,
                         NavigableSet[] finalRunnableQueues) {
    assert key.equals(task.getKey());
    assert task.isBlocked();
    final int priority = task.getPriority();
    long stamp = lock.tryOptimisticRead();
    // The task is added before validation. A concurrent close therefore either sees the task and
    // leaves the queue open, or has already closed it, which the loop below detects.
    tasks.add(task);
    for (; ; stamp = lock.tryOptimisticRead()) {
      if (closed) {
        throw CONCURRENT_MODIFICATION;
      }
      if (lock.validate(stamp)) {
        break;
      }
    }
    // Only tasks ahead are scanned. Each conflicting one inherits this task's priority, and one
    // that was READY is added to the runnable set for that priority level.
    boolean empty = true;
    for (Object o : tasks) {
      PrioritizedTask existing = (PrioritizedTask) o;
      if (existing == task) {
        // FIFO: Once we reached our own position in the service queue, this
        // one can be safely added as READY
        break;
      }
      if (task.conflictsWith(existing)) {
        empty = false;
        if (existing.raisePriority(priority)) {
          assert !existing.isBlocked();
          int priorityIndex = config.toQueueIndex(priority);
          finalRunnableQueues[priorityIndex].add(existing);
        }
      }
    }
    // True when nothing ahead conflicts with the new task.
    return empty;
  }

  void removeTask(PrioritizedTask task) {
    assert key.equals(task.getKey());
    assert !closed;
    boolean removed = tasks.remove(task);
    assert removed : task + " not found";
  }

  /**
   * Collects blocked tasks that may start now. A blocked task qualifies when it is the first
   * unfinished task of its scheduling sub shard, or when every earlier task of that sub shard has
   * started. For [A sub 1 unstarted, B sub 1, C sub 2], A and C qualify and B is skipped. A
   * rejected task ends the scan and is returned alone only if it is blocked and ahead of all other
   * unfinished tasks.
   */
  Collection getRunnable() {
    long stamp = lock.tryOptimisticRead();
    Collection collection = Collections.emptyList();
    List seenGroups = Collections.emptyList();
    List blockingGroups = Collections.emptyList();
    for (Object o : tasks) {
      PrioritizedTask task = (PrioritizedTask) o;
      if (task.isFinished()) {
        continue;
      }
      if (!task.isRejected()) {
        long sub = task.getSchedulingPriority();
        // Tasks behind a not yet started task of the same sub shard are skipped
        if (blockingGroups.contains(sub)) {
          continue;
        }
        if (!task.isStarted()) {
          if (blockingGroups.isEmpty()) {
            blockingGroups = new ArrayList();
          }
          blockingGroups.add(sub);
        }
        if (seenGroups.contains(sub)) {
          if (!task.isStarted()) {
            continue;
          }
        } else {
          if (seenGroups.isEmpty()) {
            seenGroups = new ArrayList();
          }
          seenGroups.add(sub);
        }
        if (task.isBlocked()) {
          if (collection.isEmpty()) {
            collection = new ArrayList();
          }
          collection.add(task);
        }
        continue;
      }
      if (task.isBlocked() && seenGroups.isEmpty()) {
        assert collection.isEmpty();
        collection = Collections.singletonList(task);
      }
      break;
    }
    // A closed queue yields an empty result; otherwise the loop retries until a stamp validates.
    for (; closed || !lock.validate(stamp); stamp = lock.tryOptimisticRead()) {
      if (closed) {
        return Collections.emptyList();
      }
    }
    return collection;
  }

  boolean isEmpty() {
    return tasks.isEmpty();
  }

  void closeIfEmpty(Map map) {
    if (!tasks.isEmpty() || closed) {
      return;
    }
    // Synchronize closing of queue with addition of new ones.
    long stamp = lock.tryWriteLock();
    // tryWriteLock returns zero when the lock is held, and zero never validates, so the close is
    // skipped.
    if (!lock.validate(stamp)) {
      return;
    }
    try {
      if (!tasks.isEmpty() || closed) {
        return;
      }
      // The queue is marked closed only if the map still maps the key to this queue.
      closed = map.remove(key, this);
    } finally {
      lock.unlockWrite(stamp);
    }
  }

  /**
   * Cancels every waiting task and returns those that were BLOCKED or READY, dropping the finished
   * ones. RUNNING tasks stay, so the loop repeats until they leave and the queue closes.
   */
  Collection drain(Map map) {
    Collection drained = new ArrayList(tasks.size());
    while (!closed) {
      for (Iterator i = tasks.iterator(); i.hasNext(); ) {
        PrioritizedTask task = (PrioritizedTask) i.next();
        int st = task.cancelIfNotRunning();
        if (st < PrioritizedTask.STATE_RUNNING) {
          drained.add(task);
        }
        if (st != PrioritizedTask.STATE_RUNNING) {
          i.remove();
          continue;
        }
      }
      closeIfEmpty(map);
    }
    return drained;
  }

  @Override
  public String toString() {
    return key + ": " + tasks;
  }
}
