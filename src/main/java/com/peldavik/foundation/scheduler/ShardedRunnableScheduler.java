package com.peldavik.foundation.scheduler;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.metrics.SimpleCounter;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.foundation.concurrent.TaskQueue;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Keeps track of Runnables across shards and can determine the next best in overall priority. Also
 * keeps state per runnable to track its current availability. Does not interpret the priority but
 * can be configured with a PriorityConfig.
 */
public class ShardedRunnableScheduler implements TaskRegistry, TaskQueue {

  /**
   * Counts passes of the tryAddRunnable loop that ran again while the task was still blocked.
   */
  private static final SimpleCounter retryCounter =
      new SimpleCounter(
          "/scheduler/sharded_runnable/add_attempt_retries",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Counter for retries that were required when scheduling new runnables due to concurrent modifications.");

  /**
   * Every this-many finished non-final tasks, one task is pulled from the final-task queue. The
   * default is 10.
   */
  private static final IntegerConstant reorderInterval =
      new IntegerConstant("foundation.schedulingPolicy.reorderableEveryNth", 10);

  private final PriorityConfig policy;

  // Ready runnables, one set per priority queue index.
  private final ConcurrentSkipListSet[] shards;

  /**
   * Key to ShardQueue. Tasks sharing a key are serialized through their ShardQueue.
   */
  private final ConcurrentMap keyedRunnables;
  /**
   * Holds tasks whose runnable is final. They are admitted only through maybeReorder, a back-off
   * in nextTask, or are drained by getTotalLength and fail.
   */
  private final ConcurrentLinkedQueue unkeyedQueue;
  /**
   * Updates the volatile field by reflection, so the field name string must stay the same as the
   * field declaration.
   */
  private static final AtomicLongFieldUpdater finishCounterUpdater =
      AtomicLongFieldUpdater.newUpdater(
          ShardedRunnableScheduler.class, "noneReorderableFinishCounter");
  @SuppressWarnings("unused")
  private volatile long noneReorderableFinishCounter;

  private final SchedulerBackOff backoff;

  private final PriorityCounters counters;

  public ShardedRunnableScheduler(
      PriorityConfig policy, PriorityCounters counters, int pruningThreshold) {
    this.policy = policy;
    this.counters = counters;
    this.keyedRunnables = new ConcurrentSkipListMap();
    this.unkeyedQueue = new ConcurrentLinkedQueue();

    this.shards = new ConcurrentSkipListSet[policy.getPriorityCount()];
    for (int i = 0; i < this.shards.length; i++) {
      shards[i] = new ConcurrentSkipListSet();
    }
    backoff = new SchedulerBackOff(pruningThreshold);
  }

  @Override
  public void reset() {
    counters.flush();
  }

  @Override
  public long[] getQueueLengths() {
    long[] queueLengths = new long[this.shards.length];
    for (int i = 0; i < queueLengths.length; i++) {
      queueLengths[i] = this.shards[i].size();
    }
    return queueLengths;
  }

  /**
   * Tasks without a key go straight to ready. Final tasks wait. Keyed tasks become ready only if
   * their ShardQueue reports no conflict.
   */
  public Cancellable enqueue(AbstractRpcTask runnable, int priority) {
    PrioritizedTask task = new PrioritizedTask(this, runnable, priority, counters);

    // Simplest tasks without key
    if (Strings.isNullOrEmpty(runnable.getKey())) {
      // A new unkeyed task has no other state to race with, so markReady is expected to succeed.
      boolean readyResult = task.markReady();
      assert readyResult;
      boolean addedResult = this.shards[this.policy.toQueueIndex(priority)].add(task);
      assert addedResult
          : "Runnable '" + task + "' chould not be added to queue p: " + priority;

      return task;
    }

    // Final runnables wait in their own queue
    if (runnable.isFinal()) {
      boolean addedResult = unkeyedQueue.add(task);
      assert addedResult : "Runnable '" + task + "' chould not be added to queue " + unkeyedQueue;
      return task;
    }

    /*
     * Queued tasks are blocked until allowed to be added to queue. This may repeat until the task
     * can be scheduled.
     */
    if (tryAddRunnable(task)) {
      if (task.markReady()) {
        boolean addedResult = this.shards[this.policy.toQueueIndex(priority)].add(task);
        // The add can fail only if the task stopped being ready in the meantime, for example when
        // cancelled concurrently.
        assert addedResult || !task.isReady()
            : "Runnable '" + task + "' chould not be added to queue p: " + priority;
      }
    }

    return task;
  }

  public AbstractRpcTask enqueueAndNext(AbstractRpcTask runnable, int priority) {
    PrioritizedTask task = new PrioritizedTask(this, runnable, priority, counters);

    // Simplest tasks without key
    if (Strings.isNullOrEmpty(runnable.getKey())) {
      // Runs directly on the caller without going through a shard. Returning the task hands it to
      // the current thread.
      boolean runningResult = task.tryStart(0);
      assert runningResult;
      return task;
    }

    // Final runnables wait in their own queue; run the next task instead.
    if (runnable.isFinal()) {
      boolean addedResult = unkeyedQueue.add(task);
      assert addedResult : "Runnable '" + task + "' chould not be added to queue " + unkeyedQueue;
      return nextTask();
    }

    /*
     * Queued tasks are blocked until allowed to be added to queue. This may repeat until the task
     * can be scheduled. Otherwise run the next task.
     */
    if (tryAddRunnable(task)) {
      if (task.tryStart(0)) {
        return task;
      }
    }

    return nextTask();
  }

  /**
   * Returns the next runnable to be executed by the current thread. May return null if none is
   * ready, yet.
   */
  public AbstractRpcTask nextTask() {
    PrioritizedTask next = null;
    boolean nextIsBadPriority = false;

    // Each pass starts again at the highest priority queue.
    while (true) {
      int p = shards.length - 1;
      while (true) {
        if (p >= 0) {
          next = (PrioritizedTask) shards[p].pollFirst();

          if (next == null) {
            // Moves past empty queues. The back-off check happens only once, on reaching the empty
            // queue whose priority is 0. Once backing off, lower, negative-priority queues and the
            // final queue get looked at too.
            if (nextIsBadPriority || policy.fromQueueIndex(p) != 0) {
              p--;
              continue;
            }
            // Reaching the empty priority 0 queue: decide whether to back off to lower queues.
            nextIsBadPriority = backoff.shouldBackOff();
            if (nextIsBadPriority) {
              p--;
              continue;
            }
          }
        }

        // Traced tasks are completed with ACK_CANCELLED instead of being run, and the scan starts
        // again.
        if ((next != null) && next.isTraced()) {
          complete(next);
          break;
        }

        if ((next != null) && next.isOverdue()) {
          if (tryCancel(next, true)) {
            next.getCallback().onFailure(AbstractRpcTask.EXPIRED_RESPONSE);
          }
          break;
        }

        // Final tasks are tried only while backing off. One that cannot be admitted for its key
        // stays in its ShardQueue.
        if ((next == null) && nextIsBadPriority) {
          // Try the queue of final runnables
          next = (PrioritizedTask) unkeyedQueue.poll();
          if ((next != null) && next.isTraced()) {
            if (next.tryFinish()) {
              next.getCallback().onFailure(AbstractRpcTask.CANCELLED_RESPONSE);
            }
            break;
          }
          if ((next != null) && next.isOverdue()) {
            if (next.setTerminal(true)) {
              next.getCallback().onFailure(AbstractRpcTask.EXPIRED_RESPONSE);
            }
            break;
          }
          if ((next != null) && !tryAddRunnable(next)) {
            break;
          }
        }

        // Nothing to run at normal priority: yield the thread and scan again, instead of returning
        // null, when the pruner asks for it.
        if ((next == null) && !nextIsBadPriority && backoff.shouldYield()) {
          Thread.yield();
          break;
        }

        // tryStartAny fails if another thread won the task, for example by cancelling it, so the
        // scan starts over.
        if ((next != null) && !next.tryStartAny()) {
          // Could not be started, look again.
          next = null;
          break;
        }
        assert next == null || next.isRunning() : "Invalid next: " + next;

        // A back-off counts as a success only when it produced a negative-priority task. That task
        // is run but counted as expired.
        if (nextIsBadPriority) {
          if ((next != null) && (next.getPriority() < 0)) {
            backoff.recordBackOffSuccess();
            next.markExpired();
          } else {
            backoff.recordBackOffFailure();
          }
        }
        return next;
      }
    }
  }

  @Override
  public long getTotalLength() {
    long length = 0;
    while (!unkeyedQueue.isEmpty()) {
      PrioritizedTask p = (PrioritizedTask) unkeyedQueue.peek();
      if (p == null) {
        break;
      }

      if (p.isTraced() || p.isOverdue()) {
        assert p != null;
        if (unkeyedQueue.remove(p)) {
          length++;
          if (p.isTraced() && p.tryFinish()) {
            p.getCallback().onFailure(AbstractRpcTask.CANCELLED_RESPONSE);
          } else if (p.isOverdue() && p.setTerminal(true)) {
            p.getCallback().onFailure(AbstractRpcTask.EXPIRED_RESPONSE);
          }
        }
      } else {
        break;
      }
    }

    for (int c = 0; c < shards.length; c++) {
      ConcurrentSkipListSet q = shards[c];

      while (!q.isEmpty()) {
        PrioritizedTask p = null;
        // first() throws instead of returning null when another thread empties the set between
        // isEmpty and first.
        try {
          p = (PrioritizedTask) q.first();
        } catch (NoSuchElementException x) {
          // emptied concurrently
        }
        if (p == null) {
          break;
        }

        if (p.isTraced() || p.isOverdue()) {
          assert p != null;

          if (q.remove(p)) {
            length++;
            if (p.isTraced()) {
              complete(p);
            } else if (p.isOverdue() && tryCancel(p, true)) {
              p.getCallback().onFailure(AbstractRpcTask.EXPIRED_RESPONSE);
            }
          }
        } else {
          break;
        }
      }
    }

    return length;
  }

  @Override
  public boolean isEmpty() {
    if (!keyedRunnables.isEmpty() || !unkeyedQueue.isEmpty()) {
      return false;
    }
    for (ConcurrentSkipListSet q : shards) {
      if (!q.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void fail(RPC.RPCHeader.ErrorResponse err) {
    Collection callbacks = new ArrayList(unkeyedQueue.size());
    for (PrioritizedTask p = (PrioritizedTask) unkeyedQueue.poll();
        p != null;
        p = (PrioritizedTask) unkeyedQueue.poll()) {
      // Final tasks whose cancelIfNotRunning result is 2 or more get no error response here.
      if (p.cancelIfNotRunning() < 2) {
        callbacks.add(p);
      }
    }

    Iterator i = callbacks.iterator();
    while (i.hasNext()) {
      PrioritizedTask q = (PrioritizedTask) i.next();
      q.getCallback().onFailure(err);
    }

    i = keyedRunnables.values().iterator();
    while (i.hasNext()) {
      ShardQueue q = (ShardQueue) i.next();
      // drain takes the map and hands back the tasks still held for the key. Each of those gets
      // the error.
      Collection remaining = q.drain(keyedRunnables);
      Iterator j = remaining.iterator();

      while (j.hasNext()) {
        PrioritizedTask p = (PrioritizedTask) j.next();
        p.getCallback().onFailure(err);
      }
    }

    // Ready keyed tasks are also in their ShardQueue and were already answered above. Tasks without
    // a key are only in the shards, so they get the error here.
    for (ConcurrentSkipListSet q : shards) {
      for (PrioritizedTask p = (PrioritizedTask) q.pollFirst();
          p != null;
          p = (PrioritizedTask) q.pollFirst()) {
        if (Strings.isNullOrEmpty(p.getKey()) && p.cancelIfNotRunning() < 2) {
          p.getCallback().onFailure(err);
        }
      }
    }
  }

  @Override
  public void complete(PrioritizedTask task) {
    // Only the thread that wins the finish does the cleanup and the response, so the callback
    // fires once.
    if (!task.tryFinish()) {
      return;
    }

    removeFromQueue(task);
    task.getCallback().onFailure(AbstractRpcTask.CANCELLED_RESPONSE);
  }

  @Override
  public void cancel(PrioritizedTask task) {
    // No callback here
    tryCancel(task, false);
  }

  private boolean tryCancel(PrioritizedTask task, boolean expired) {
    if (!task.setTerminal(expired)) {
      return false;
    }

    removeFromQueue(task);

    return true;
  }

  /**
   * Runs only after this thread has won a terminal state. It unblocks the next tasks with the same
   * key and advances the reorder counter.
   */
  private void removeFromQueue(PrioritizedTask task) {
    if (task.isExpired()) {
      backoff.recordExpired();
    }

    if (Strings.isNullOrEmpty(task.getKey())) {
      return;
    }

    // Get the current queue for the given resource
    ShardQueue q = (ShardQueue) keyedRunnables.get(task.getKey());
    // q is expected to be non-null: a keyed task stays registered in its ShardQueue until it is
    // removed here.
    q.removeTask(task);

    // Reschedule any other runnables
    Collection remaining = q.getRunnable();
    Iterator i = remaining.iterator();

    while (i.hasNext()) {
      PrioritizedTask p = (PrioritizedTask) i.next();
      // markReady may fail for tasks cancelled concurrently, which are then not added to a shard.
      if (p.markReady()) {
        this.shards[this.policy.toQueueIndex(p.getPriority())].add(p);
      }
    }

    // Drop empty queues from the map.
    if (q.isEmpty()) {
      q.closeIfEmpty(keyedRunnables);
    }

    // Final tasks do not advance the counter, so admitting final tasks cannot set off further
    // admissions.
    if (!task.isFinal()) {
      maybeReorder(finishCounterUpdater.incrementAndGet(this));
    }
  }

  /** On every n-th finished runnable, takes one runnable from the queue of final runnables on. */
  private void maybeReorder(long next) {
    if ((next % reorderInterval.get()) != 0) {
      return;
    }
    final PrioritizedTask p = (PrioritizedTask) unkeyedQueue.poll();
    if (p == null) {
      return;
    }

    if (p.isTraced()) {
      assert p.isBlocked();
      boolean success = p.tryFinish();
      assert success;
      p.getCallback().onFailure(AbstractRpcTask.CANCELLED_RESPONSE);
      return;
    }

    if (p.isOverdue()) {
      assert p.isBlocked();
      boolean success = p.setTerminal(true);
      assert success;
      // Overdue final tasks are answered with ACK_CANCELLED here, while the other paths send
      // ACK_EXPIRED.
      p.getCallback().onFailure(AbstractRpcTask.CANCELLED_RESPONSE);
      return;
    }

    /*
     * Queued tasks are blocked until allowed to be added to queue. This may repeat until the task
     * can be scheduled.
     */
    if (tryAddRunnable(p)) {
      if (p.markReady()) {
        boolean addedResult = this.shards[this.policy.toQueueIndex(p.getPriority())].add(p);
        assert addedResult || !p.isReady()
            : "ReorderableRunnable '"
                + p
                + "' chould not be added to queue p: "
                + p.getPriority();
      }
    }
  }

  /**
   * Adds given runnable to the queue for its key - will add a new queue if necessary.
   *
   * <p>Retries while the map changed concurrently and the runnable is still blocked. Returns
   * whether the runnable may be made ready.
   */
  private boolean tryAddRunnable(PrioritizedTask task) {
    String key = task.getKey();
    boolean conflicting = false;

    do {
      try {
        ShardQueue q = (ShardQueue) this.keyedRunnables.get(key);

        if (q == null) {
          // Create a new queue for this key
          ShardQueue newQueue = new ShardQueue(key, this.policy);
          conflicting = newQueue.enqueueIfClear(task, this.shards);

          // Add the queue to the map only if none is in there yet.
          Object result = keyedRunnables.putIfAbsent(key, newQueue);
          if (result == null) {
            return conflicting;
          }
        } else {
          conflicting = q.enqueueIfClear(task, this.shards);
          // Checks the queue is still the one mapped for the key. closeIfEmpty may have removed it
          // concurrently, which would strand the task.
          Object result = keyedRunnables.get(key);
          if (q == result) {
            return conflicting;
          }
        }
      } catch (ConcurrentModificationException x) {
        conflicting = false;
        if (Logging.isDebug()) {
          Logging.logError(Logging.LEVEL_DEBUG, this, x);
        }
      }

      if (task.isBlocked()) {
        retryCounter.increment();
      }
    } while (task.isBlocked());

    return conflicting;
  }

  @Override
  public Runnable next() {
    return nextTask();
  }

  @Override
  public Runnable executeAndNext(Runnable job, int priority) {
    return enqueueAndNext((AbstractRpcTask) job, priority);
  }

  @Override
  public Cancellable execute(Runnable job, int priority) {
    return enqueue((AbstractRpcTask) job, priority);
  }
}
