/*
 * Wraps a task for the scheduler, packing a priority and a lifecycle state into one atomic int so
 * both change together by compare-and-set. A task starts BLOCKED, may become READY, then RUNNING,
 * and ends FINISHED through completion, cancellation or expiry. Each successful transition reports
 * to the shared priority counters. Most queries are forwarded to the wrapped task, while ordering
 * uses a sort key of creation time plus weight, and conflict checks decide which tasks on one key
 * may run together.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.metrics.MetricTimer;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.RequestTrace;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

class PrioritizedTask extends AbstractRpcTask implements Cancellable,
    Comparable {

  /**
   * Tasks still waiting this long after creation (eight minutes by default) count as overdue.
   */
  static final TimeConstant EXPIRATION_TIME =
      new TimeConstant("scheduler.runnableExpirationTime", 8L, TimeUnit.MINUTES);

  static final int PRIORITY_MASK = 0xFFFF;
  static final int STATE_MASK = ~PRIORITY_MASK;
  static final int STATE_BLOCKED = 0;
  static final int STATE_READY = 1;
  static final int STATE_RUNNING = 2;
  static final int STATE_FINISHED = 3;
  /**
   * FINISHED always carries priority 0, so one int comparison detects it: 3 << 16 = 196608.
   */
  static final int FINISHED_STATE_AND_PRIORITY =
      encodeStateAndPriority(STATE_FINISHED, (short) 0);
  static final String[] STATE_NAMES = new String[]{
      "BLOCKED", "READY", "RUNNING", "FINISHED"};

  /**
   * Priority is stored as unsigned 16 bits so negative values survive. READY with priority -1
   * encodes as 65536 | 65535 = 131071, and extractPriority casts 65535 back to -1.
   */
  static int encodeStateAndPriority(int state, short priority) {
    return (state << 16) | Short.toUnsignedInt(priority);
  }

  static short extractPriority(int stateAndPriority) {
    return (short) (stateAndPriority & PRIORITY_MASK);
  }

  static int extractState(int stateAndPriority) {
    return (stateAndPriority & STATE_MASK) >> 16;
  }

  private static final AtomicIntegerFieldUpdater STATE_AND_PRIORITY_UPDATER =
      AtomicIntegerFieldUpdater.newUpdater(PrioritizedTask.class,
          "stateAndPriority");

  private final TaskRegistry registry;
  private final AbstractRpcTask task;
  private final long sortKey;
  private final PriorityCounters counters;
  /**
   * Started at construction and stopped when the task begins running, so it measures queueing time
   * per priority.
   */
  private final MetricTimer timer;
  /**
   * State and priority of an instance are encoded in an integer field in a
   * uniform fashion: The lower 16 bits represent the current priority, the
   * upper 16 the current state.
   */
  private volatile int stateAndPriority;
  /**
   * Kept apart from the state word; only markExpired sets it, and no state transition touches it.
   */
  private boolean expired;

  PrioritizedTask(TaskRegistry registry, AbstractRpcTask task, int priority,
                  PriorityCounters counters) {
    super(task.getCallback());
    assert priority > Short.MIN_VALUE && priority < Short.MAX_VALUE
        : "Priority out of range: " + priority;
    assert !task.isRejected() || task.getSchedulingPriority() == 0 :
        "Invalid sub shard for exclusive runnable: " + task.getSchedulingPriority();
    this.registry = registry;
    this.task = task;
    this.counters = counters;
    timer = counters.getListener().startTimer(priority);
    // Weight pushes the key later by one millisecond per unit. A weight of 2.5 adds 2,500,000 ns,
    // so the task sorts as if it were created 2.5 ms later.
    sortKey = task.getCreationNanos() +
        (long) (task.getWeight() * 1_000_000);
    stateAndPriority = encodeStateAndPriority(STATE_BLOCKED, (short) priority);
    counters.onScheduled(priority);
  }

  @Override
  public void cancel() {
    registry.cancel(this);
  }

  @Override
  public boolean isTraced() {
    // Once the task is running or finished, this wrapper no longer reports it as traced.
    if (getState() >= STATE_RUNNING) {
      return false;
    }
    return task.isTraced();
  }

  @Override
  public void runWithContext() {
    timer.stop();
    try {
      task.runWithContext();
    } finally {
      // The registry is notified even when the task throws. The task answered its own callback:
      // the running task is ended without one (complete only ends waiting tasks), which frees its
      // key for the tasks queued behind it.
      registry.cancel(this);
    }
  }

  @Override
  public void run() {
    // Execution must go through runWithContext so the queue timer stops and the registry is
    // notified.
    throw new UnsupportedOperationException("use execute() instead");
  }

  @Override
  public String getKey() {
    return task.getKey();
  }

  @Override
  public long getSchedulingPriority() {
    return task.getSchedulingPriority();
  }

  @Override
  public boolean isRejected() {
    return task.isRejected();
  }

  @Override
  public boolean isStarted() {
    return task.isStarted();
  }

  @Override
  public boolean isFinal() {
    return task.isFinal();
  }

  @Override
  public long getSchedulingDeadline() {
    return task.getSchedulingDeadline();
  }

  @Override
  public double getWeight() {
    return task.getWeight();
  }

  @Override
  public String getDescription() {
    return task.getDescription();
  }

  @Override
  public Callback getCallback() {
    return task.getCallback();
  }

  @Override
  public void log(String fmt, Object... args) {
    task.log(fmt, args);
  }

  @Override
  public long getCreationNanos() {
    return task.getCreationNanos();
  }

  @Override
  public long getCreationTimestampMs() {
    return task.getCreationTimestampMs();
  }

  @Override
  public long getQueueingNanos() {
    return task.getQueueingNanos();
  }

  @Override
  public ExecutionContext getRoot() {
    return task.getRoot();
  }

  @Override
  public void dequeue(String message) {
    task.dequeue(message);
  }

  @Override
  public void finishExecution(String message) {
    task.finishExecution(message);
  }

  @Override
  public RequestTrace getDeadline() {
    return task.getDeadline();
  }

  public int getPriority3() {
    return getPriority();
  }

  @Override
  public void endExecution() {
    task.endExecution();
  }

  @Override
  public void enqueue(String message) {
    task.enqueue(message);
  }

  @Override
  public void resetState() {
    task.resetState();
  }

  @Override
  public void startExecution() {
    task.startExecution();
  }

  @Override
  public void setPriority(int priority) {
    task.setPriority(priority);
  }

  @Override
  public void setDeadline(long deadline) {
    task.setDeadline(deadline);
  }

  boolean isExpired() {
    return expired;
  }

  void markExpired() {
    expired = true;
  }

  /**
   * Raises the priority only upward and only while the task is BLOCKED or READY, retrying the
   * compare-and-set if another thread changed the word. Returns true only for a READY task, whose
   * caller then queues it at the new priority level; a BLOCKED task just keeps the higher value.
   */
  boolean raisePriority(int priority) {
    assert priority > Short.MIN_VALUE && priority < Short.MAX_VALUE :
        "Priority out of range: " + priority;
    while (true) {
      int stateAndPriority = this.stateAndPriority;
      int state = extractState(stateAndPriority);
      if (state > STATE_READY) {
        return false;
      }
      short oldPriority = extractPriority(stateAndPriority);
      // An equal or higher current priority is left alone: old 5 with new 5 returns false and
      // changes no counter.
      if (oldPriority >= priority) {
        return false;
      }
      boolean changed = STATE_AND_PRIORITY_UPDATER
          .compareAndSet(this, stateAndPriority,
              encodeStateAndPriority(state, (short) priority));
      if (!changed) {
        continue; // CAS failed, try again
      }
      assert state < STATE_RUNNING;
      counters.onUpgraded(oldPriority, priority, state == STATE_BLOCKED);
      return state == STATE_READY;
    }
  }

  public int getPriority() {
    return extractPriority(stateAndPriority);
  }

  boolean isBlocked() {
    return getState() == STATE_BLOCKED;
  }

  boolean isReady() {
    return getState() == STATE_READY;
  }

  boolean isRunning() {
    return getState() == STATE_RUNNING;
  }

  boolean isFinished() {
    return stateAndPriority == FINISHED_STATE_AND_PRIORITY;
  }

  /**
   * Moves a task from BLOCKED to READY only; any other state returns false.
   */
  boolean markReady() {
    while (true) {
      int stateAndPriority = this.stateAndPriority;
      if (extractState(stateAndPriority) != STATE_BLOCKED) {
        return false;
      }
      short priority = extractPriority(stateAndPriority);
      boolean changed = STATE_AND_PRIORITY_UPDATER
          .compareAndSet(this, stateAndPriority,
              encodeStateAndPriority(STATE_READY, priority));
      if (changed) {
        counters.onMadeReady(priority);
        return true;
      }
    }
  }

  boolean tryStartAny() {
    // Prefers a READY task, but a BLOCKED one may also start directly, and the counters record
    // that case separately.
    return tryStart(STATE_READY) || tryStart(STATE_BLOCKED);
  }

  boolean tryStart(int origin) {
    assert origin == STATE_BLOCKED || origin == STATE_READY;
    while (true) {
      int stateAndPriority = this.stateAndPriority;
      if (extractState(stateAndPriority) != origin) {
        return false;
      }
      short priority = extractPriority(stateAndPriority);
      boolean changed = STATE_AND_PRIORITY_UPDATER
          .compareAndSet(this, stateAndPriority,
              encodeStateAndPriority(STATE_RUNNING, priority));
      if (changed) {
        counters.onStarted(priority, origin == STATE_BLOCKED);
        return true;
      }
    }
  }

  /**
   * Ends a task that is still waiting and counts it as cancelled; running and finished tasks are
   * left for setTerminal.
   */
  boolean tryFinish() {
    while (true) {
      int stateAndPriority = this.stateAndPriority;
      int state = extractState(stateAndPriority);
      if (state >= STATE_RUNNING) {
        return false; // cannot finish from running or any final state
      }
      boolean changed = STATE_AND_PRIORITY_UPDATER
          .compareAndSet(this, stateAndPriority, FINISHED_STATE_AND_PRIORITY);
      if (changed) {
        assert state == STATE_BLOCKED || state == STATE_READY;
        counters.onCancelled(extractPriority(stateAndPriority),
            state == STATE_BLOCKED);
        return true;
      }
    }
  }

  /**
   * Unlike the other transitions, this swaps the word unconditionally, so it is FINISHED even if
   * an assertion below fails. Returns false only when the task was already FINISHED. Expiry is
   * counted for a waiting task and a normal finish for a running one.
   */
  boolean setTerminal(boolean isExpired) {
    int stateAndPriority =
        STATE_AND_PRIORITY_UPDATER.getAndSet(this, FINISHED_STATE_AND_PRIORITY);
    if (stateAndPriority == FINISHED_STATE_AND_PRIORITY) {
      return false; // already in terminal state, cannot change
    }
    assert stateAndPriority < FINISHED_STATE_AND_PRIORITY :
        this + " could not be set " + (isExpired ? "expired" : "finished");
    if (isExpired) {
      assert extractState(stateAndPriority) != STATE_RUNNING;
      counters.onExpired(extractPriority(stateAndPriority),
          extractState(stateAndPriority) == STATE_BLOCKED);
    } else {
      assert extractState(stateAndPriority) == STATE_RUNNING;
      counters.onFinished(extractPriority(stateAndPriority));
    }
    return true;
  }

  /**
   * Returns the state seen before the change. RUNNING means nothing happened. BLOCKED or READY
   * means the task was cancelled and counted. FINISHED means it was already done and is not
   * counted again.
   */
  int cancelIfNotRunning() {
    while (true) {
      int stateAndPriority = this.stateAndPriority;
      int state = extractState(stateAndPriority);
      if (state == STATE_RUNNING) {
        return state;
      }
      boolean changed = STATE_AND_PRIORITY_UPDATER
          .compareAndSet(this, stateAndPriority, FINISHED_STATE_AND_PRIORITY);
      if (changed) {
        if (state < STATE_FINISHED) {
          counters.onCancelled(extractPriority(stateAndPriority),
              state == STATE_BLOCKED);
        }
        return state;
      }
    }
  }

  /**
   * Uses wall-clock creation time, not the nanosecond sort key: a waiting task created 480,000 ms
   * ago reaches the default limit.
   */
  boolean isOverdue() {
    if (getState() >= STATE_RUNNING) {
      return false; // only consider enqueued and blocked runnables
    }
    return (Clock.currentTimeMillis() - task.getCreationTimestampMs()) >=
        EXPIRATION_TIME.getInMs();
  }

  /**
   * A finished other never conflicts. A rejected task on either side conflicts with any unfinished
   * task. Otherwise two tasks conflict when their scheduling priorities match and at least one of
   * them has not started.
   */
  boolean conflictsWith(PrioritizedTask other) {
    return !other.isFinished() && (isRejected() || other.isRejected() ||
        (getSchedulingPriority() == other.getSchedulingPriority() &&
            (!isStarted() || !other.isStarted())));
  }

  private int getState() {
    return extractState(stateAndPriority);
  }

  /**
   * Identity equality means queue removal matches only this exact wrapper.
   */
  @Override
  public boolean equals(Object other) {
    return this == other;
  }

  /**
   * Orders by sort key and breaks ties with the identity hash code; the assertion catches two
   * distinct tasks that still compare equal.
   */
  public int compareByOrder(PrioritizedTask other) {
    if (this == other) {
      return 0;
    }
    int v = Long.compare(sortKey, other.sortKey);
    if (v == 0) {
      v = Integer.compare(hashCode(), other.hashCode());
    }
    assert v != 0 : "HashCode failed us! PANIC!";
    return v;
  }

  @Override
  public String toString() {
    // The word is read once, so the priority and state in the text come from the same moment.
    int stateAndPriority = this.stateAndPriority;
    return task.toString() +
        " [p " + extractPriority(stateAndPriority) +
        ", " + STATE_NAMES[extractState(stateAndPriority)] + "]";
  }

  @Override
  public int compareTo(Object other) {
    return compareByOrder((PrioritizedTask) other);
  }
}
